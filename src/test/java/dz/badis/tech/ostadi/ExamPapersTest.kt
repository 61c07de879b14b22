/*
 * Robolectric tests for the exam papers. They tap years in WebViewActivity's list, and they cover
 * MainMenu's start-up download and MainActivity.downloadFileAndSave, against the local file
 * server. Each test asserts on where the paper file lands, whether the progress bar shows, and
 * what the PDF view was asked to open. Background downloads finish only while the main looper is
 * idled, so every wait goes through waitFor.
 */
package dz.badis.tech.ostadi

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import dz.badis.tech.ostadi.interfaces.DownloadTaskResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Exam papers (WebViewActivity) and MainMenu's paper download, against the local file server. */
@RunWith(RobolectricTestRunner::class)
class ExamPapersTest {
    /**
     * The server is started before each test, so every download in the tests has something to
     * fetch.
     */
    @Before
    fun startServer() = server.FileServer.start()

    /**
     * setup() drives the activity through create, start and resume, so the list is filled before
     * any tap.
     */
    private fun open(): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

    private fun tap(activity: WebViewActivity, year: String) {
        val lv = activity.findViewById<ListView>(R.id.lv)
        // The list position is the year's index in WebViewActivity.years, and the row id passed is
        // that same index.
        val position = WebViewActivity.years.indexOf(year)
        lv.performItemClick(null, position, position.toLong())
    }

    private fun paper(activity: android.app.Activity, year: String) = WebViewActivity.loadFile(activity, "bem_math_$year.pdf", "bem")

    /**
     * The main looper is idled on each pass so that posted results, such as a finished download,
     * reach the UI. The wait gives up after 10 s and then fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("timed out", done())
    }

    /** The file the PDF view was asked to load (the native renderer cannot open it under Robolectric). */
    private fun loadedFile(activity: WebViewActivity): File? {
        shadowOf(Looper.getMainLooper()).idle()
        // A null decoding task means the PDF view was never asked to load anything.
        val task: Any = ReflectionHelpers.getField(activity.findViewById<PDFView>(R.id.pdfView), "decodingAsyncTask") ?: return null
        return ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(task, "docSource"), "file")
    }

    private fun bar(activity: WebViewActivity) = activity.findViewById<ProgressBar>(R.id.progressBar).visibility

    @Test
    fun cachedPaperOpensWithoutDownloadAndBackReturnsToListThenCloses() {
        val activity = open()
        val lv = activity.findViewById<ListView>(R.id.lv)
        assertEquals(13, lv.adapter.count)
        // Only the file's presence matters here; its content is just a PDF header line.
        val cached = paper(activity, "2015").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        tap(activity, "2015")
        // A cached paper opens directly, so the progress bar never appears.
        assertEquals(View.GONE, bar(activity))
        assertEquals(View.GONE, lv.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<PDFView>(R.id.pdfView).visibility)
        assertEquals(cached, loadedFile(activity))

        // The first back press only returns to the list; the second one finishes the activity.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, lv.visibility)
        assertEquals(View.GONE, activity.findViewById<PDFView>(R.id.pdfView).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingPaperIsDownloadedUnderProgressBarThenOpened() {
        val activity = open()
        tap(activity, "2009")
        assertEquals(View.VISIBLE, bar(activity))
        waitFor { bar(activity) == View.GONE }
        val file = paper(activity, "2009")
        // The saved file must match the served file byte for byte.
        assertArrayEquals(File("stubs/server/bem/bem_math_2009.pdf").readBytes(), file.readBytes())
        assertEquals(file, loadedFile(activity))
    }

    @Test
    fun paperTheServerLacksToastsTheErrorHidesTheBarAndLeavesNoFile() {
        val activity = open()
        tap(activity, "2020")
        waitFor { bar(activity) == View.GONE }
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.startsWith("Error in downloading file") && toast.contains("404"))
        assertEquals(null, loadedFile(activity))
        // A failed download must leave the papers folder empty, with no partial file.
        assertEquals(emptyList<String>(), paper(activity, "2020").parentFile!!.list()!!.toList())
    }

    @Test
    fun menuStartFetchesTheFirstMissingPaperOnly() {
        val bem = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "bem")
        // Years 2008 to 2010 are cached, so 2011 is the first missing paper.
        for (year in 2008..2010) File(bem, "bem_math_$year.pdf").apply { parentFile!!.mkdirs(); writeText("cached") }
        Robolectric.buildActivity(MainMenu::class.java).setup()
        waitFor { File(bem, "bem_math_2011.pdf").exists() }
        // The short sleep gives any further download time to start, so a later year appearing
        // would fail the next assertion.
        Thread.sleep(300)
        assertEquals((2008..2011).map { "bem_math_$it.pdf" }, bem.list()!!.sorted())
        // The existing cached file must not be overwritten by a new download.
        assertEquals("cached", File(bem, "bem_math_2008.pdf").readText())
    }

    @Test
    fun downloadFileAndSaveReportsThePathOrTheErrorAndLeavesNoHalfFile() {
        val activity = open()
        val reports = ArrayList<String>()
        val response = object : DownloadTaskResponse {
            override fun processDownloadFinish(output: String) { reports.add(output) }
        }
        // On success, the callback receives the saved file's path.
        MainActivity.downloadFileAndSave(activity, "bem_math_2010.pdf", response, "bem")
        waitFor { reports.size == 1 }
        assertEquals(paper(activity, "2010").path, reports[0])
        MainActivity.downloadFileAndSave(activity, "bem_math_2020.pdf", response, "bem")
        waitFor { reports.size == 2 }
        // On failure, the callback receives the error text, which includes the 404 status.
        assertTrue(reports[1], reports[1].contains("404"))
        assertFalse(MainActivity.loadFile(activity, "bem_math_2020.pdf", "bem").exists())
        assertEquals(listOf("bem_math_2010.pdf"), paper(activity, "2010").parentFile!!.list()!!.toList())
    }
}
