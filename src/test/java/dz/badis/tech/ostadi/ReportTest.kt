/*
 * Opens MainActivity as the report screen (level 0) for a given device id and checks its year,
 * month and day pickers and score list against rows in ScoresDatabaseHelper or rows downloaded
 * from FirebaseDatabase. launch() sets ANDROID_ID, builds and sets up the activity and keeps the
 * controller so a test can recreate it; idle() advances the main looper 50 ms per call. rows()
 * polls until the list holds the expected count, since the rows load in the background, then
 * renders each row's four texts. Each test uses its own device id.
 */
package dz.badis.tech.ostadi

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import dz.badis.tech.ostadi.android_classes.ScoresDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by launch(); the rotation test recreates through it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** MainActivity as the menu's report item starts it (level 0), on device [device]. */
    private fun launch(device: String): MainActivity {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        // Level 0 and checked true, the extras the menu's report item passes.
        val intent = Intent(app, MainActivity::class.java).putExtra("level", 0).putExtra("checked", true)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        idle()
        return activity
    }

    /**
     * Moving the clock 50 ms lets short delayed posts run, not only the ones due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun items(activity: MainActivity, id: Int): List<Any?> {
        // No adapter yet counts as an empty picker.
        val adapter = activity.findViewById<Spinner>(id).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    /** The rows the list shows: lesson, level, score, tries; the header first. */
    private fun rows(activity: MainActivity, expected: Int): List<List<String>> {
        val lv = activity.findViewById<ListView>(R.id.lv)
        // Up to 400 rounds of idle plus a 50 ms sleep, about 20 s; the sleep lets the background
        // loader run. A shortfall shows up in the caller's assertEquals.
        for (i in 0 until 400) {
            idle()
            if ((lv.adapter?.count ?: 0) == expected) break
            Thread.sleep(50)
        }
        return (0 until lv.adapter.count).map { i ->
            val row = lv.adapter.getView(i, null, lv)
            listOf(R.id.lesson_champ, R.id.level_champ, R.id.points, R.id.try_number).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun pickedDayShowsEveryRowOfThatDayAndTwiceInsertedScoresAddUp() {
        val db = ScoresDatabaseHelper(app)
        // The two lesson-7, level-1 rows of one day merge: the third arguments add to tries 1+2=3
        // and the fourth to score 1+0=1, as the expected row shows.
        db.insert(7, 1, 1, 1, "05-03-2025")
        db.insert(7, 1, 2, 0, "05-03-2025")
        db.insert(10, 2, 1, 1, "05-03-2025")
        db.insert(2, 3, 4, 3, "12-04-2025")
        val activity = launch("report-device")
        // Year and month pickers list distinct values, the days only those of the first month, 03.
        assertEquals(listOf("2025"), items(activity, R.id.year))
        assertEquals(listOf("03", "04"), items(activity, R.id.month))
        assertEquals(listOf("05"), items(activity, R.id.day))
        val header = listOf(R.string.theme, R.string.level, R.string.scores, R.string.tries).map { activity.getString(it) }
        assertEquals(listOf(header, listOf(activity.getString(R.string.fraction), "1", "1", "3"), listOf(activity.getString(R.string.chain_menu), "2", "1", "1")),
            rows(activity, 3))

        // Picking "04" reloads the day picker and the list for that month.
        activity.findViewById<Spinner>(R.id.month).setSelection(1)
        idle()
        assertEquals(listOf("12"), items(activity, R.id.day))
        assertEquals(listOf(header, listOf(activity.getString(R.string.publish), "3", "3", "4")), rows(activity, 2))
    }

    @Test
    fun rotatingWhileThePickedDayLoadsShowsItsRowsOnTheNewScreen() {
        ScoresDatabaseHelper(app).insert(7, 1, 1, 1, "05-03-2025")
        val tasks = PausedExecutorService()
        // AsyncTask work is held in this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks)
        launch("rotate-device")
        // The screen is recreated while its load is still held.
        controller.recreate()
        idle()
        // Only now does the load run, and its rows must reach the recreated activity: header plus
        // one.
        tasks.runAll()
        assertEquals(2, rows(controller.get(), 2).size)
    }

    @Test
    fun emptyTableShowsEmptyPickers() {
        val activity = launch("empty-device")
        for (id in listOf(R.id.year, R.id.month, R.id.day)) assertEquals(emptyList<Any>(), items(activity, id))
    }

    @Test
    fun scoresOfTheDeviceAreDownloadedIntoAnEmptyTable() {
        // Segments after reports are year, device, month, day, lesson and level, as the stored row
        // below shows.
        FirebaseDatabase.getInstance().getReference("reports/2024/sync-device/11/20/9/3")
            .setValue(hashMapOf("Attempts" to 5, "Correct" to 2))
        launch("sync-device")
        val c = ScoresDatabaseHelper(app).getAllData()
        assertEquals(1, c.count)
        c.moveToFirst()
        // Downloaded row: lesson 9, level 3, the two counts, and Loaded set to 1.
        assertEquals(listOf(9, 3, 5, 2, 1), listOf("lessonID", "Level", "Attempts", "Correct", "Loaded").map { c.getInt(c.getColumnIndex(it)) })
        assertEquals("20-11-2024", c.getString(c.getColumnIndex("Date")))
        // The next start finds the table filled and shows its year.
        assertEquals(listOf("2024"), items(launch("sync-device"), R.id.year))
    }
}
