/*
 * Runs one school year's lessons screen. onCreate reads the year and the learn/exercise mode from
 * the intent and wires the buttons, then updateLesson loads the year's lesson JSON from local
 * storage or downloads it, and processDownloadFinish fills the lesson list. Picking a lesson sets
 * part and job and starts LoadLessonAsyncTask; its result is stored in lessonData and shown, and
 * the check and solution buttons later pass entries of lessonData to CheckAnswerAsyncTask and
 * LoadResultAsyncTask, whose results come back through the other processFinish overloads. Answers
 * are typed into EditText lines through the in-app keypad fragment, and year 0 shows the report
 * instead of lessons.
 */
package dz.badis.tech.ostadi

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import dz.badis.tech.ostadi.android_classes.CheckAnswerAsyncTask
import dz.badis.tech.ostadi.android_classes.EditNameDialog
import dz.badis.tech.ostadi.android_classes.LoadLessonAsyncTask
import dz.badis.tech.ostadi.android_classes.LoadResultAsyncTask
import dz.badis.tech.ostadi.android_classes.ScoresDatabaseHelper
import dz.badis.tech.ostadi.android_classes.SuccessDialog
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.fragments.KeyboardFragment
import dz.badis.tech.ostadi.fragments.Report
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import dz.badis.tech.ostadi.interfaces.DownloadTaskResponse
import dz.badis.tech.ostadi.interfaces.OnFragmentInteractionListener
import io.paperdb.Paper
import org.json.JSONArray
import java.io.File
import java.util.Locale

/**
 * Package-wide year number. onCreate sets it from the year unless the year is 0, which leaves the
 * earlier value. It picks the lesson file, the title and the score level, and showYearTitle needs
 * it to be 1 to 4.
 */
var level = 1
/**
 * Views whose touch puts the in-app keypad away (set up in onCreate).
 */
val viewWithoutOldKeyboard= arrayListOf(R.id.logoImg,R.id.loginImg,R.id.searchTeacherTxt,R.id.exitBtn)

/**
 * Lessons screen of one school year: its lessons, a lesson's parts (learn view) or exercises
 * (exercise view), and the score report for level 0.
 */
class MainActivity : AppCompatActivity(), OnFragmentInteractionListener, AsyncResponse, DownloadTaskResponse {
    // Language code read from the Paper key "language"; OptionMenuListener sets it and stores it
    // before calling updateLesson.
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
            // Saving into the parent folder under fileName puts the download at the very path
            // loadFile returns, which is the path updateLesson checks on later runs. An error
            // hands back its text instead of a path, and processDownloadFinish tells the two apart
            // by whether the string names an existing file.
            PRDownloader.download("${WebViewActivity.server}/$folder/$fileName", file.parent!!, fileName)
                .build()
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() = response.processDownloadFinish(file.path)
                    override fun onError(error: com.downloader.Error?) = response.processDownloadFinish(error.toString())
                })
        }
    }

    // 0 means report mode with no lessons; any other value is copied into level.
    private var year = 1
    // True shows the learn view (rule text), false the exercise view with answer lines.
    private var checked = true
    // The year's lessons, each an object with "job", "name" and its parts.
    private var lessons = JSONArray()
    // Index into lessons of the open lesson, taken from the list position.
    private var lesson = 0
    // Part number, kept between 1 and the lesson's key count minus 2 by goBack and goForward.
    private var part = 1
    private var job = 1
    // Filled by processFinish(ArrayList); the check and solution buttons read indexes 5 and 9, so
    // a lesson must have loaded first.
    private var lessonData = ArrayList<String>()
    // Set by processFinish(output, solution) and passed on to CheckAnswerAsyncTask.
    private var solution = Pair(1, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Paper.init(this)
        // Paper.init must come before this read; without a stored value the language defaults to
        // Arabic.
        lang = Paper.book().read("language", "ar")!!
        // The extra named "level" carries the school year here, not the global level.
        year = intent.getIntExtra("level", 1)
        checked = intent.getBooleanExtra("checked", true)
        findViewById<View>(R.id.exitBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.loginImg).setOnClickListener(OptionMenuListener(this))
        // A touch on the header puts the keypad away.
        for (id in viewWithoutOldKeyboard) findViewById<View>(id).setOnTouchListener { _, _ -> hideKeyboard(); false }
        findViewById<ListView>(R.id.lessonsList).setOnItemClickListener { _, _, position, _ ->
            lesson = position
            // A new lesson always opens at part 1, with that lesson's own job, in the view that
            // checked selects.
            goToFragment(if (checked) OnFragmentInteractionListener.LEARN_FRAGMENT else OnFragmentInteractionListener.EXERCICE_FRAGMENT, 1, lessons.getJSONObject(position).getInt("job"))
        }
        findViewById<View>(R.id.backBtn).setOnClickListener { goBack() }
        findViewById<View>(R.id.forwardBtn).setOnClickListener { goForward() }
        findViewById<View>(R.id.nextBtn).setOnClickListener { loadLesson() }
        findViewById<View>(R.id.checkBtn).setOnClickListener {
            val lines = findViewById<LinearLayout>(R.id.lines)
            val task = CheckAnswerAsyncTask(this)
            task.asyncResponse = this
            task.init(job, lessonData[9], generatedLevel())
            task.solution = solution
            // Each EditText child of lines becomes one line of the answer, joined with "\n";
            // goLine adds only EditTexts to that layout, so the cast holds.
            task.execute((0 until lines.childCount).joinToString("\n") { (lines.getChildAt(it) as EditText).text.toString() })
        }
        findViewById<View>(R.id.solutionBtn).setOnClickListener {
            val task = LoadResultAsyncTask(this)
            task.asyncResponse = this
            task.init(generatedLevel(), job)
            // The raw question at lessonData[9] goes to the task along with the generated level
            // and job.
            task.execute(lessonData[9])
        }
        // The keypad fragment lives in keyboardBox, which showKeyboard and hideKeyboard toggle.
        supportFragmentManager.beginTransaction().replace(R.id.keyboardBox, KeyboardFragment()).commit()
        // The device's ANDROID_ID is used as the student id for downloading scores.
        ScoresDatabaseHelper(this).downloadLessonScore(studentId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        if (year == 0) goReport() else level = year
        // Runs in report mode too, but there it only relabels the buttons.
        updateLesson(lang)
    }

    /** The level LoadLessonAsyncTask generated the question at: kind 7 counts six levels per year. */
    private fun generatedLevel() = lessonData[5].toInt() + if (job == 7) (level - 1) * 6 else 0

    /** Sets the locale and the labels as MainMenu.updateUI does and reloads the year's lesson file in that language. */
    fun updateLesson(lang: String) {
        val config = resources.configuration
        config.setLocale(Locale(lang))
        resources.updateConfiguration(config, resources.displayMetrics)
        for ((id, text) in listOf(R.id.checkBtn to R.string.check_answer, R.id.solutionBtn to R.string.solution,
                R.id.nextBtn to R.string.new_exercise, R.id.backBtn to R.string.previous_part, R.id.forwardBtn to R.string.next_part,
                R.id.loginImg to R.string.setting, R.id.exitBtn to R.string.menu_exit))
            findViewById<TextView>(id).setText(text)
        // Report mode has no lesson file, so nothing past the labels is needed.
        if (year == 0) return
        showYearTitle()
        // For example, level 2 in English gives "lessons_2_en.json".
        val file = loadFile(this, "lessons_${level}_$lang.json")
        // Both branches end in processDownloadFinish, directly or when the download ends.
        if (file.exists()) processDownloadFinish(file.path) else downloadFileAndSave(this, file.name, this)
    }

    private fun showYearTitle() {
        // Maps level 1 to 4 onto a four-entry list, so level must be within that range.
        findViewById<TextView>(R.id.searchTeacherTxt).text = getString(listOf(R.string.first, R.string.second, R.string.third, R.string.forth)[level - 1])
    }

    fun goReport() {
        findViewById<TextView>(R.id.searchTeacherTxt).setText(R.string.menu_report)
        // Each call puts a new Report fragment in reportBox.
        supportFragmentManager.beginTransaction().replace(R.id.reportBox, Report()).commit()
        show(R.id.reportBox)
    }

    private fun show(id: Int) {
        // Exactly one of the three areas stays visible.
        for (v in listOf(R.id.lessonsList, R.id.lessonView, R.id.reportBox))
            findViewById<View>(v).visibility = if (v == id) View.VISIBLE else View.GONE
        hideKeyboard()
    }

    private fun loadLesson() {
        // A new task is made on each call, since an AsyncTask runs only once; its result comes
        // back through one of the processFinish overloads.
        val task = LoadLessonAsyncTask(this)
        task.asyncResponse = this
        task.init(part, job)
        task.execute(lessons.getJSONObject(lesson))
    }

    /** Back leaves a lesson or the report for the lesson list; the activity closes from the list. */
    override fun onBackPressed() {
        if (year == 0 || findViewById<View>(R.id.lessonsList).visibility == View.VISIBLE) super.onBackPressed()
        else {
            show(R.id.lessonsList)
            // Restores the year title that goReport replaced.
            showYearTitle()
        }
    }

    /** The lesson file, or the error text of a failed download. */
    override fun processDownloadFinish(output: String) {
        if (!File(output).isFile) {
            Toast.makeText(this, output, Toast.LENGTH_LONG).show()
            return
        }
        lessons = JSONArray(File(output).readText())
        val names = (0 until lessons.length()).map { lessons.getJSONObject(it).getString("name") }
        // List positions match indexes in lessons, which the item click handler relies on.
        findViewById<ListView>(R.id.lessonsList).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        // With a lesson open, as after a language change, the same lesson and part are reloaded
        // from the new file.
        if (findViewById<View>(R.id.lessonView).visibility == View.VISIBLE) loadLesson()
    }

    // A lesson holds "job", "name" and its parts.
    override fun goForward(): Boolean {
        // For a lesson object with 5 keys there are 3 parts, so part stops at 3. Returning false
        // tells the caller that nothing changed.
        if (part >= lessons.getJSONObject(lesson).length() - 2) return false
        part++
        loadLesson()
        return true
    }

    override fun goBack(): Boolean {
        // Part 1 is the first part, so going back stops there.
        if (part <= 1) return false
        part--
        loadLesson()
        return true
    }

    override fun showKeyboard(v: EditText) {
        // Focusing the line makes it the target of keyboardSet, which works on the focused
        // EditText.
        v.requestFocus()
        findViewById<View>(R.id.keyboardBox).visibility = View.VISIBLE
    }

    override fun disableSliding() {}

    override fun hideKeyboard() {
        findViewById<View>(R.id.keyboardBox).visibility = View.GONE
    }

    override fun setExpResult(tex: String) {
        findViewById<TextView>(R.id.answerTxt).text = tex
    }

    /** Opens part [level] of lesson kind [job] in the learn or the exercise view. */
    override fun goToFragment(fragmentId: Int, level: Int, job: Int) {
        checked = fragmentId == OnFragmentInteractionListener.LEARN_FRAGMENT
        part = level
        this.job = job
        show(R.id.lessonView)
        loadLesson()
    }

    override fun keyboardSet(string: String) {
        when (string) {
            "enter" -> goLine()
            "delete", "left", "right" -> longClick(string)
            else -> getFocusedView()?.let { it.text.insert(it.selectionStart, string) }
        }
    }

    override fun goLine(res: String) {
        val line = EditText(this)
        line.setText(res)
        // Tapping or focusing an existing line brings the keypad back for it.
        line.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showKeyboard(line) }
        line.setOnClickListener { showKeyboard(line) }
        findViewById<LinearLayout>(R.id.lines).addView(line)
        showKeyboard(line)
    }

    override fun longClick(string: String) {
        val line = getFocusedView() ?: return
        // "delete" removes the character before the cursor; the moves are bounded, so nothing
        // happens at position 0 or at the end.
        val i = line.selectionStart
        when (string) {
            "delete" -> if (i > 0) line.text.delete(i - 1, i)
            "left" -> if (i > 0) line.setSelection(i - 1)
            "right" -> if (i < line.length()) line.setSelection(i + 1)
        }
    }

    override fun showLine(textLine: String) {
        getFocusedView()?.setText(textLine)
    }

    // Null when focus is not on an EditText, which makes the keypad calls do nothing.
    override fun getFocusedView(): EditText? = window.currentFocus as? EditText

    /** CheckAnswerAsyncTask: stores the attempt (and a correct answer) and sends unsent scores. */
    override fun processFinish(output: String, html: String, res: HashMap<Int, Int>) {
        findViewById<TextView>(R.id.resultTxt).text = output
        // CheckAnswerAsyncTask hands kinds 7 and 8 back as TeX, the others as HTML.
        findViewById<TextView>(R.id.answerTxt).text = if (job == 7 || job == 8) html else Html.fromHtml(html)
        // Success is decided by matching the goodjob text in the current locale.
        val correct = output == getString(R.string.goodjob)
        val db = ScoresDatabaseHelper(this)
        // Each check records one attempt, marked 1 only when correct, and then uploads under the
        // device's ANDROID_ID.
        db.insert(job, level, 1, if (correct) 1 else 0)
        db.uploadToServer(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        if (correct) {
            val dialog = SuccessDialog(this)
            dialog.successLoad()
            dialog.setMessage(output)
            dialog.show()
        }
    }

    /** LoadLessonAsyncTask: [name, rule_title, rule_text, ex_title, ex_text, ex_level, question, eg_text, eg_title, raw question]. */
    override fun processFinish(output: ArrayList<String>) {
        lessonData = output
        findViewById<TextView>(R.id.nameTxt).text = output[0]
        // The learn view shows the rule title and text (1, 2); the exercise view shows the
        // exercise title and text (3, 4).
        findViewById<TextView>(R.id.titleTxt).text = output[if (checked) 1 else 3]
        findViewById<TextView>(R.id.ruleTxt).text = output[if (checked) 2 else 4]
        // Kind 14's question carries an HTML table, which the web view shows.
        val html = !checked && job == 14
        // The learn view shows the example title and text; the exercise view shows the question,
        // except kind 14, which goes to the web view.
        findViewById<TextView>(R.id.exampleTxt).text = if (checked) output[8] + "\n" + output[7] else if (html) "" else output[6]
        val web = findViewById<WebView>(R.id.questionWeb)
        web.visibility = if (html) View.VISIBLE else View.GONE
        if (html) web.loadDataWithBaseURL(null, output[6], "text/html", "utf-8", null)
        // Answers and results from the previous load are cleared.
        findViewById<LinearLayout>(R.id.lines).removeAllViews()
        findViewById<TextView>(R.id.resultTxt).text = ""
        findViewById<TextView>(R.id.answerTxt).text = ""
        findViewById<View>(R.id.exerciseBox).visibility = if (checked) View.GONE else View.VISIBLE
        // The exercise view starts with one empty, focused answer line.
        if (!checked) goLine()
    }

    override fun processFinish(lessons: ArrayList<String>, levels: ArrayList<Int>, scores: ArrayList<Int>, tries: ArrayList<Int>) {}

    override fun processFinish(output: ArrayList<String>, solution: Pair<Int, Int>) {
        // Stored before the lesson is shown, so that the next check sends this solution.
        this.solution = solution
        processFinish(output)
    }

    // The result steps are shown as TeX in answerTxt.
    override fun processFinish(result: Unknowns.Steps, any: Any) = setExpResult(result.toTex().toString())
}
