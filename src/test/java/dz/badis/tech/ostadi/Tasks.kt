package dz.badis.tech.ostadi

import android.os.Looper
import dz.badis.tech.ostadi.android_classes.CheckAnswerAsyncTask
import dz.badis.tech.ostadi.android_classes.LoadLessonAsyncTask
import dz.badis.tech.ostadi.android_classes.LoadResultAsyncTask
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Runs the three tasks of an exercise as MainActivity does (init, execute, the answer through
 * AsyncResponse), on the main looper of a Robolectric test.
 */
object Tasks {
    /** What the tasks hand back through AsyncResponse. */
    class Result : AsyncResponse {
        var list = ArrayList<String>()
        var solution: Pair<Int, Int>? = null
        var message = ""
        var html = ""
        var res = HashMap<Int, Int>()
        var steps: Unknowns.Steps? = null
        var any: Any? = null
        override fun processFinish(output: String, html: String, res: HashMap<Int, Int>) {
            message = output; this.html = html; this.res = res
        }
        override fun processFinish(output: ArrayList<String>) { list = output }
        override fun processFinish(lessons: ArrayList<String>, levels: ArrayList<Int>, scores: ArrayList<Int>, tries: ArrayList<Int>) {}
        override fun processFinish(output: ArrayList<String>, solution: Pair<Int, Int>) {
            list = output; this.solution = solution
        }
        override fun processFinish(result: Unknowns.Steps, any: Any) { steps = result; this.any = any }
        /** The raw generated question of a lesson (LoadLessonAsyncTask's last item). */
        val question get() = list.last()
    }

    private val context get() = RuntimeEnvironment.getApplication()

    private fun finish() = shadowOf(Looper.getMainLooper()).idle()

    /** A lesson part as a lesson file holds it, with the given exercise level. */
    fun lessonPart(exLevel: Int, exText: String = "Solve.") = JSONObject()
        .put("name", "Lesson").put("1", JSONObject()
            .put("ex_level", "$exLevel").put("rule_title", "Rule").put("rule_text", "Text")
            .put("ex_title", "Exercise").put("ex_text", exText)
            .put("eg_title", "Example").put("eg_text", "Example text"))

    /** LoadLessonAsyncTask for part 1 of [lesson]: the generated question and, for kind 8, its solution. */
    fun lesson(job: Int, exLevel: Int, lesson: JSONObject = lessonPart(exLevel), qIndex: Int = 2): Result {
        val result = Result()
        val task = LoadLessonAsyncTask(context)
        task.asyncResponse = result
        task.init(1, job, "", qIndex)
        task.execute(lesson).get(60, TimeUnit.SECONDS)
        finish()
        return result
    }

    /** LoadResultAsyncTask: the worked solution of [question]. */
    fun solve(job: Int, mLevel: Int, question: String): Result {
        val result = Result()
        val task = LoadResultAsyncTask(context)
        task.asyncResponse = result
        task.init(mLevel, job)
        task.execute(question).get(60, TimeUnit.SECONDS)
        finish()
        return result
    }

    /** CheckAnswerAsyncTask: the learner's [answer] (lines joined by '\n') to [question]. */
    fun check(job: Int, mLevel: Int, question: String, answer: String, solution: Pair<Int, Int>? = null): Result {
        val result = Result()
        val task = CheckAnswerAsyncTask(context)
        task.asyncResponse = result
        task.init(job, question, mLevel)
        if (solution != null) task.solution = solution
        task.execute(answer).get(60, TimeUnit.SECONDS)
        finish()
        return result
    }

    fun string(id: Int): String = context.getString(id)
}
