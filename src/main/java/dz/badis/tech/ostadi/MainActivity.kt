package dz.badis.tech.ostadi

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import dz.badis.tech.ostadi.android_classes.EditNameDialog
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import dz.badis.tech.ostadi.interfaces.DownloadTaskResponse
import dz.badis.tech.ostadi.interfaces.OnFragmentInteractionListener
import java.io.File

/**
 * Top-level mutable state, one value shared across the whole process.
 */
var level = 1
val viewWithoutOldKeyboard= arrayListOf(R.id.logoImg,R.id.loginImg,R.id.searchTeacherTxt,R.id.exitBtn)

/**
 * Lessons screen of one school year: its lessons, a lesson's parts (learn view) or exercises
 * (exercise view), and the score report for level 0.
 */
class MainActivity : AppCompatActivity(), OnFragmentInteractionListener, AsyncResponse, DownloadTaskResponse {
    var lang = "ar"

    companion object {
        fun editName(activity: Activity) {
            val dialog = EditNameDialog(activity)
            dialog.create()
            dialog.show()
        }

        fun loadFile(activity: Activity, fileName: String, folder: String = "lessons"): File =
            WebViewActivity.loadFile(activity, fileName, folder)

        /** Fetches <server>/<folder>/<fileName> into dataDir/<folder>/ and reports the file's path, or the error. */
        fun downloadFileAndSave(activity: Activity, fileName: String, response: DownloadTaskResponse, folder: String = "lessons") {
            val file = loadFile(activity, fileName, folder)
            PRDownloader.download("${WebViewActivity.server}/$folder/$fileName", file.parent!!, fileName)
                .build()
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() = response.processDownloadFinish(file.path)
                    override fun onError(error: com.downloader.Error?) = response.processDownloadFinish(error.toString())
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun updateLesson(lang: String) {}
    fun goReport() {}

    override fun processDownloadFinish(output: String) {}
    override fun goForward(): Boolean = false
    override fun goBack(): Boolean = false
    override fun showKeyboard(v: EditText) {}
    override fun disableSliding() {}
    override fun hideKeyboard() {}
    override fun setExpResult(tex: String) {}
    override fun goToFragment(fragmentId: Int, level: Int, job: Int) {}
    override fun keyboardSet(string: String) {}
    override fun goLine(res: String) {}
    override fun longClick(string: String) {}
    override fun showLine(textLine: String) {}
    override fun getFocusedView(): EditText? = null
    override fun processFinish(output: String, html: String, res: HashMap<Int, Int>) {}
    override fun processFinish(output: ArrayList<String>) {}
    override fun processFinish(lessons: ArrayList<String>, levels: ArrayList<Int>, scores: ArrayList<Int>, tries: ArrayList<Int>) {}
    override fun processFinish(output: ArrayList<String>, solution: Pair<Int, Int>) {}
    override fun processFinish(result: Unknowns.Steps, any: Any) {}
}
