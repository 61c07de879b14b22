/*
 * Loads the score rows stored for one date on a background thread and turns each row into a lesson
 * name, a level, an attempt count and a correct count. Results go into four parallel lists, which
 * onPostExecute hands to the AsyncResponse callback on the main thread. Pass the date as the first
 * argument to execute.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.interfaces.AsyncResponse

@Suppress("DEPRECATION")
@SuppressLint("StaticFieldLeak")
class LoadReportAsyncTask(private val context: Context) : AsyncTask<String, Void, Int>() {
    /**
     * The four lists stay parallel: each cursor row adds one entry to every list, so the same
     * index describes the same row. Index 0 is the placeholder of Report's header row.
     */
    private val lessons = arrayListOf("")
    private val levels = arrayListOf(0)
    private val tries = arrayListOf(0)
    private val scores = arrayListOf(0)
    override fun doInBackground(vararg date: String?): Int {
        val scoresDatabaseHelper = ScoresDatabaseHelper(context)
        // The date must be the first argument: with no argument the index fails, and a null date
        // throws here.
        val data = scoresDatabaseHelper.getAllDataForDate(date[0]!!)
        // moveToFirst followed by the moveToNext loop reads every row exactly once; an empty
        // cursor fails both checks and leaves only the header placeholders.
        if (data.moveToFirst()) {
            loadRow(data)
        }
        while (data.moveToNext()) {
            loadRow(data)
        }
        // The cursor is closed before its helper, once all rows are copied into the lists.
        data.close()
        scoresDatabaseHelper.close()
        // onPostExecute does not use this value except to pass it to super.
        return 32
    }

    /**
     * Lesson code and level are read by column position, while attempts and correct answers are
     * read by column name.
     */
    private fun loadRow(data: Cursor) {
        lessons.add(getLessonName(data.getInt(1)))
        levels.add(data.getInt(2))
        tries.add(data.getInt(data.getColumnIndex("Attempts")))
        scores.add(data.getInt(data.getColumnIndex("Correct")))
    }

    // Maps a stored lesson code to its display name; unknown codes fall back to the square root lesson.
    private fun getLessonName(lessonCode: Int): String {
        return when (lessonCode) {
            2 -> {
                context.getString(R.string.publish)
            }
            3 -> {
                context.getString(R.string.spread)
            }
            4 -> {
                context.getString(R.string.equations)
            }
            1 -> {
                context.getString(R.string.functions)
            }
            5 -> {
                context.getString(R.string.matches)
            }
            7 -> {
                context.getString(R.string.fraction)
            }
            8 -> {
                context.getString(R.string.system2u)
            }
            0 -> {
                context.getString(R.string.sqroot)
            }
            9 -> {
                context.getString(R.string.power_menu)
            }
            10 -> {
                context.getString(R.string.chain_menu)
            }
            11 -> {
                context.getString(R.string.z_operation_menu)
            }
            12 -> {
                context.getString(R.string.q_operation_menu)
            }
            13 -> {
                context.getString(R.string.division_menu)
            }
            6 -> {
                context.getString(R.string.pgcdTitle)
            }
            14 -> {
                context.getString(R.string.proportional_menu)
            }
            else -> {
                context.getString(R.string.sqroot)
            }
        }
    }

    override fun onPostExecute(result: Int) {
        super.onPostExecute(result)
        // Arguments go as lessons, levels, scores, tries, so scores come before tries, unlike the
        // order of the fields.
        asyncResponse!!.processFinish(lessons, levels, scores, tries)
    }

    /**
     * Must be set before the task finishes, or the non-null assertion in onPostExecute throws.
     */
    var asyncResponse: AsyncResponse? = null
}
