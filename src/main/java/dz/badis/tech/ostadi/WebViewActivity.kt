/*
 * Lets the user pick a year from a list and shows that year's maths PDF. It reads a copy from the
 * app's data directory under "bem" when one exists, and otherwise downloads the file there with
 * PRDownloader and then displays it. The list and the PDF viewer swap visibility: a tap hides the
 * list, and back brings it back before the default back handling runs. loadFile and
 * downloadPdfFromInternet must agree on the folder and the file-name pattern, or cached copies are
 * never found.
 */
package dz.badis.tech.ostadi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.File

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Row position maps straight to a file name, so position 0 gives bem_math_2008.pdf; adding
         * a year here adds both a row and a file to look for.
         */
        val years: ArrayList<String> = arrayListOf("2008", "2009", "2010", "2011", "2012", "2013", "2014", "2015", "2016", "2017", "2018", "2019", "2020")
        /** The file server; the system property ostadi.server points it elsewhere (tests: 127.0.0.1). */
        val server: String = System.getProperty("ostadi.server") ?: "https://pdf-files.example/ostadi"
        /**
         * File names are appended directly to this, so it must keep its trailing slash.
         */
        val link = "$server/bem/"

        /**
         * Only builds dataDir/folder/fileName from the package info; it neither checks that the
         * file exists nor creates the folder. Example: folder "bem" and name "bem_math_2010.pdf"
         * give <dataDir>/bem/bem_math_2010.pdf.
         */
        fun loadFile(activity: Activity, fileName: String, folder: String = "lessons") : File {
            val pm: PackageManager = activity.getPackageManager()
            val pi: PackageInfo = pm.getPackageInfo(activity.getPackageName(), 0)
            val appFolder: String = pi.applicationInfo.dataDir
            return File(appFolder + "/" + folder + "/" + fileName)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, years)

        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView3).loadAd(adRequest)
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        // Hidden at start so the year list is the first thing shown.
        pdfView.visibility = View.GONE

        val lv = findViewById<ListView>(R.id.lv)
        lv.adapter = adapter
        // The adapter is backed by the same years list, so position indexes it directly.
        lv.setOnItemClickListener { _, _, position, _ ->
            val url = link + "bem_math_" + years[position] + ".pdf"
            println(url)
            val file = loadFile(this@WebViewActivity , "bem_math_" + years[position] + ".pdf", "bem")
            println(file.exists())

            // Use the cached copy if present, otherwise download it first
            if (file.exists()) {
                showPdfFromFile(file)
            } else {
                downloadPdfFromInternet(this@WebViewActivity , link + "bem_math_" + years[position] + ".pdf", "bem_math_" + years[position] + ".pdf")
            }

            // The switch happens at once, even while a download is still running, so the viewer
            // stays empty until onDownloadComplete loads the file.
            lv.visibility = View.GONE
            pdfView.visibility = View.VISIBLE
        }


    }

    override fun onBackPressed() {
        val lv = findViewById<ListView>(R.id.lv)
        // While the viewer is showing, back returns to the list instead of leaving the activity.
        if (lv.visibility!= View.VISIBLE) {
            val pdfView = findViewById<PDFView>(R.id.pdfView)
            pdfView.visibility = View.GONE
            lv.visibility = View.VISIBLE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Opens on the first page with vertical swiping and no password. A page that fails to render
     * shows a toast with its index and does not stop the load.
     */
    private fun showPdfFromFile(file: File) {
        findViewById<PDFView>(R.id.pdfView).fromFile(file)
                .password(null)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .onPageError(object : OnPageErrorListener {
                    override fun onPageError(page: Int, t: Throwable?) {
                        Toast.makeText(this@WebViewActivity, "Error at page: $page", Toast.LENGTH_LONG).show()
                    }
                })
                .load()
    }

    /**
     * Reads the "ViewType" extra; only "storage" acts, loading the cached 2009 file.
     */
    private fun checkPdfAction(intent: Intent) {
        when (intent.getStringExtra("ViewType")) {
            "assets" -> {

            }
            "storage" -> {
                showPdfFromFile(loadFile(this , "bem_math_2009.pdf", "bem"))
            }
            "internet" -> {

            }
        }
    }

    private fun downloadPdfFromInternet(activity: Activity, url: String, fileName: String) {
        val pm: PackageManager = activity.getPackageManager()
        val pi: PackageInfo = pm.getPackageInfo(activity.getPackageName(), 0)
        // Same folder that loadFile(..., "bem") resolves, so the next tap on this year finds the
        // cached copy.
        val appFolder: String = pi.applicationInfo.dataDir + "/bem"
        // Shown before the download starts and hidden again in both callbacks.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        PRDownloader.download(url, appFolder, fileName)
                .build()
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        Toast.makeText(this@WebViewActivity, "downloadComplete", Toast.LENGTH_LONG).show()
                        // Rebuilt from the same folder and name that were passed to the download.
                        val downloadedFile = File(appFolder, fileName)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        showPdfFromFile(downloadedFile)

                    }

                    override fun onError(error: com.downloader.Error?) {
                        Toast.makeText(this@WebViewActivity, "Error in downloading file : $error", Toast.LENGTH_LONG).show()
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                })
    }

}
