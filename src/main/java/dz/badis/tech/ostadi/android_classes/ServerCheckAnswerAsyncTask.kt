/*
 * Sends a student's answer, together with the question, to a remote checker by HTTP GET off the
 * main thread. It turns the server's single numeric key/value reply into a localized feedback
 * message. It then hands that message, an HTML rendering of the answers and the parsed map to an
 * AsyncResponse. Callers must set asyncResponse and call init before execute: doInBackground reads
 * job, q and mLevel, and onPostExecute throws when no listener is set. The res map and answers are
 * filled in doInBackground and read in onPostExecute, which is why they are fields.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask

import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.classes.Answers
import dz.badis.tech.ostadi.classes.Fraction
import dz.badis.tech.ostadi.interfaces.AsyncResponse

import java.net.HttpURLConnection
import java.net.URL

class ServerCheckAnswerAsyncTask : AsyncTask<String, Int, String>{

    var asyncResponse: AsyncResponse? = null
    /**
     * Selects both the server mode and the message branches; 4 and 5 share one mode, but only 4
     * gets the detailed key-32 handling.
     */
    private var job: Int = 0
    private lateinit var res: HashMap<Int, Int>
    private var answers = Answers()
    val context: Context

    var any  : Any = Any()

    private var mLevel: Int = 1

    private var q : String = ""
    private var jobString = "publish"
    private val site : String = "http://answers-server.example/ostadi-1.0.1/ostadi.jsp"

    constructor(@SuppressLint("StaticFieldLeak") context: Context) : super(){
        this.context = context
    }

    /**
     * Job codes map as 0 roots, 2 publish, 3 analyse, 4 or 5 equation, and any other value,
     * including 1, fraction; for example, init(4, q) sends n=equation.
     */
    fun init(job: Int, q: String, mLevel: Int = 1){
        this.job = job
        jobString = when (job){
            0-> "roots"
            2-> "publish"
            3-> "analyse"
            4, 5-> "equation"
            else ->  "fraction"
        }
        this.mLevel = mLevel
        this.q = q

    }

    override fun doInBackground(vararg params: String): String {

        // params[0] is the answer text; the flag is true for equation jobs.
        answers = Answers(params[0], (job == 4 || job == 5))

        // Only the listed characters are percent-encoded by hand: × and * both become %2A, √
        // becomes %3F, and ÷ is mapped to %2F only in the answer.
        val mStringBuilder = site +
                "?n=" + jobString +
                "&q=" + q.replace("+", "%2B")
                    .replace("[×*]".toRegex(), "%2A")
                    .replace("(", "%28")
                    .replace(")", "%29")
                    .replace("=", "%3D")
                    .replace("√", "%3F") +
                "&a=" + params[0].replace("[×*]".toRegex(), "%2A")
                    .replace("+", "%2B")
                    .replace("(", "%28")
                    .replace(")", "%29")
                    .replace("=", "%3D")
                    .replace("÷", "%2F")
                    .replace("√", "%3F")

        // The server answers with a single "{key=value}" pair
        var res2 = sendGet(mStringBuilder)
        // Drops the first and last characters and splits on "="; the reply "{8=3}" gives ["8","3"]
        // and res {8=3}. A reply of any other shape throws on toInt or on indexing.
        val lines = res2.subSequence(1, res2.length - 1).split("=")
        res = hashMapOf(lines[0].toInt() to lines[1].toInt())
        // With key 8, errorLine is the value minus one, so {8=3} gives 2; otherwise errorLine is
        // answers.size.
        if (res.containsKey(8)){
            answers.errorLine = lines[1].toInt()-1
        }else{
            answers.errorLine = answers.size
        }

        // Since res holds one key, only one branch matches. Non-root jobs test keys 8, 32, 1, 2, 4
        // in that order; job 0 tests 32, then 0.
        res2 = when {
            job != 0 -> when {

                res.containsKey(8) -> context.getString(R.string.wrong_in)
                res.containsKey(32) -> {
                    if (job == 4) {
                        // For job 4, value 32 gives goodjob, 0 gives keep_resolve and anything
                        // else gives one_solution_miss; every other job gets goodjob.
                        when(res[32]){
                            32 -> context.getString(R.string.goodjob)
                            0 ->  context.getString(R.string.keep_resolve)
                            else -> context.getString(R.string.one_solution_miss)
                        }
                    } else {
                        context.getString(R.string.goodjob)
                    }
                }

                res.containsKey(1) -> {
                    if (job == 2) {
                        context.getString(R.string.keep_publish)
                    } else {
                        context.getString(R.string.keep_analyse)
                    }
                }

                res.containsKey(2) -> {
                    if (job == 2) {
                        context.getString(R.string.simplify)
                    } else {
                        context.getString(R.string.simplify_under)
                    }
                }

                res.containsKey(4) -> context.getString(R.string.keep_analyse_under)
                else -> context.getString(R.string.wrong_in)+" "+res[8].toString()+" "
            }
            else -> when {
                res.containsKey(32) -> {
                    when(res[32]){
                        32 -> context.getString(R.string.goodjob)
                        0 ->  context.getString(R.string.keep_simplify_root)
                        else -> context.getString(R.string.goodjob)
                    }
                }
                res.containsKey(0) -> {

                    // At level 1, key 0 counts as done; at higher levels only value 1 gives the
                    // last-step message, and any other value is appended to not_finishPgcd.
                    if (mLevel == 1) {
                        context.getString(R.string.goodjob)
                    }else{
                        if (res[0] == 1){
                            context.getString(R.string.last_step_Pgcd)
                        }else{
                            context.getString(R.string.not_finishPgcd)+" "+res[0].toString()+" "
                        }
                    }
                }
                else -> context.getString(R.string.wrong_in)+" "+res[8].toString()+" "
            }
        }
        return res2
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // Requires both a listener and a result, and throws NullPointerException otherwise.
        if (asyncResponse == null) throw NullPointerException()
        if (result == null) throw NullPointerException()
        // Rendered only after doInBackground has set errorLine.
        val any = answers.toHtml()
        asyncResponse!!.processFinish(result, any, res)
    }

    fun sendGet(url1: String): String {
        // Newlines become %7C before Fraction.deleteSpaces runs on the whole URL.
        val obj = URL(Fraction.deleteSpaces(url1.replace("\n","%7C")))
        with(obj.openConnection() as HttpURLConnection) {
            // optional default is GET
            requestMethod = "GET"
            // Reading responseCode sends the request; only the first line of the body is returned.
            println("\nSent 'GET' request to URL : $url; Response Code : $responseCode")
            return inputStream.bufferedReader().use {
                it.readLine()
            }
        }
    }
}
