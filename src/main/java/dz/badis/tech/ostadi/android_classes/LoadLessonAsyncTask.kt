/*
 * Runs off the main thread to read one part of a lesson from a JSON object, generate a random
 * exercise with the generator that `job` selects, and turn it into question text. The result is an
 * ordered list of strings that `onPostExecute` hands to `asyncResponse` on the main thread. `init`
 * must be called before `execute`, because `doInBackground` reads `part`, `job`, `question` and
 * `index`. `asyncResponse` must also be set before execution, since it is dereferenced with `!!`.
 * For job 8 only, the solution pair parsed during generation is delivered alongside the list.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.classes.Calc
import dz.badis.tech.ostadi.classes.Fraction
import dz.badis.tech.ostadi.classes.Functions
import dz.badis.tech.ostadi.classes.PGCD
import dz.badis.tech.ostadi.classes.Power
import dz.badis.tech.ostadi.classes.Proportional
import dz.badis.tech.ostadi.classes.Rational
import dz.badis.tech.ostadi.classes.System2u
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.classes.toDouble
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import dz.badis.tech.ostadi.level
import org.json.JSONException
import org.json.JSONObject

class LoadLessonAsyncTask(@SuppressLint("StaticFieldLeak") val context: Context) :
    AsyncTask<JSONObject, Int, ArrayList<String>>() {

    var asyncResponse: AsyncResponse? = null
    private lateinit var lessonPart: JSONObject
    /**
     * Part number, used as the string key of the lesson part inside the lesson JSON.
     */
    private var part = 1
    /**
     * Indexed by the integer value of an "m=" entry from the generator output to pick a material
     * name.
     */
    private val materialsString = arrayListOf(
        R.string.selenium, R.string.zink, R.string.magnesium, R.string.copper, R.string.tin,
        R.string.chromium, R.string.platinum, R.string.gold, R.string.uranium, R.string.mercury,
        R.string.lead, R.string.silver, R.string.silicon, R.string.iron
    )
    /**
     * "f=" values index this list directly. "t=" values are shifted by 2, so t=1 picks "0.001" and
     * t=0 picks "0.01".
     */
    private val roundingTexts = arrayListOf(
        context.getString(R.string.unit),
        "0.1", "0.01", "0.001",
        context.getString(R.string.decrease),
        context.getString(R.string.increase),
        "",
    )
    private var job = 1
    private var question = ""
    private var index = 1
    /**
     * Only assigned for job 8, from the second and third ';' fields of the System2u output.
     */
    private var solution = Pair(1, 1)

    fun init(part : Int, job : Int = 1, question : String = "", qIndex : Int = 2) {
        this.question = question
        // For job 7 at global level 1 the part key is shifted down by 3, so part 5 reads key "2".
        this.part = if (job == 7 && level == 1) part - 3 else part
        this.job = job
        this.index = qIndex
    }

    // Fills the placeholders of the question text with the values of the generated exercise
    private fun makeQuestion(q: String, userQuestion: String, mLevel: Int = 1): String {
        // Turns '|' in the question template into line breaks before placeholders are filled.
        var s = userQuestion.replace('|', '\n')
        // Generator output is read as comma-separated key=value pairs with spaces removed, for
        // example "a=3,b=0".
        val list = Fraction.deleteSpaces(q).split(',')
        val xRow = arrayListOf(0.0,0.0,0.0)
        val yRow = arrayListOf(0.0,0.0,0.0)
        var table = ""
        var asked = ""
        for (i in list) {
            val list3 = i.split('=')
            when {
                // For job 14, keys x0, x1 and x fill columns 0 to 2 of the top row, y0, y1 and y
                // fill the bottom row, and q names the asked variable.
                job == 14 -> {
                    when (list3[0]) {
                        "x0" -> xRow[0] = toDouble(list3[1])
                        "x1" -> xRow[1] = toDouble(list3[1])
                        "x" -> xRow[2] = toDouble(list3[1])
                        "y0" -> yRow[0] = toDouble(list3[1])
                        "y1" -> yRow[1] = toDouble(list3[1])
                        "y" -> yRow[2] = toDouble(list3[1])
                        "q" -> asked = list3[1]
                    }
                }
            }
            when {
                // Entries without '=' replace nothing.
                list3.size > 1 -> {
                    when {
                        list3[0] == "o" -> {
                            s = s.replace(
                                "&o",
                                context.getString(if (list3[1] == "-") R.string.offerMinus else R.string.offerPlus)
                            )
                        }
                        list3[0] == "m" -> {
                            s = s.replace(
                                "&m",
                                context.getString(materialsString[list3[1].toInt()])
                            )
                        }
                        // A zero b removes the whole "+&b" from the template so no "+0" term
                        // appears. Any other b value falls to the generic replacement.
                        list3[0] == "b" && list3[1] == "0" -> {
                            s = s.replace("+&" + list3[0], "")
                        }
                        list3[0] == "t" -> {
                            s = s.replace("&t", roundingTexts[(list3[1].toInt() + 2)])
                        }
                        list3[0] == "f" -> {
                            s = s.replace("&f", roundingTexts[list3[1].toInt()])
                        }
                        list3[0] == "q" -> {
                            s = s.replace("&q", "${Unknowns.toTex(list3[1])}")
                        }
                        else -> s = s.replace("&${list3[0]}", "${Unknowns.toTex(list3[1])}")
                    }
                }
            }
        }
        // The table is appended only for job 14 with exercise level 0 to 4. Otherwise the result
        // ends with "\n " and an empty table string.
        if (job == 14 && mLevel >= 0 && mLevel <= 4)
            table = makeTable(xRow, yRow, asked, mLevel)
        return "$s\n $table"
    }

    // Builds an HTML table from the two rows of values
    private fun makeTable(firstRow: ArrayList<Double>, secondRow: ArrayList<Double>, q: String, mLevel: Int = 1): String {
        // At level 4 each row gets a leading header cell labelled x or y.
        val s1 = if (mLevel == 4) "<td style='border: 1px solid #777777;text-align: left;padding: 12px;" + "'>x</td>" else ""
        val s3 = if (mLevel == 4) "<td style='border: 1px solid #777777;text-align: left;padding: 12px;" + "'>y</td>" else ""
        var s2 = ""
        var s4 = ""
        for (i in firstRow.indices) {
            // A column is emitted only if both its values are non-zero. Cells never given a value
            // stay 0.0, so their column is dropped.
            if (firstRow[i] != 0.0 && secondRow[i] != 0.0) {
                // The value asked for (question x or y) is shown as "?".
                if (i in (1..2) && arrayListOf("x", "y").contains(q)) {
                    s2 += "<td style='border: 1px solid #777777;text-align: left;padding: 12px;'>" + if (q != "x") {
                        firstRow[i]
                    } else {
                        "?"
                    } + "</td>"
                    s4 += "<td style='border: 1px solid #777777;text-align: left;padding: 12px;'>" + if (q != "y") {
                        secondRow[i]
                    } else {
                        "?"
                    } + "</td>"
                } else {
                    s2 += "<td style='border: 1px solid #777777;text-align: left;padding: 12px;'>" + firstRow[i] + "</td>"
                    s4 += "<td style='border: 1px solid #777777;text-align: left;padding: 12px;'>" + secondRow[i] + "</td>"
                }
            }
        }
        // The markup begins with a closing paragraph tag, so the table is placed after the
        // paragraph holding the question text.
        return "</p> <table><tr>" + s1 + " " + s2 + "</tr><tr>" + s3 + " " + s4 + " </tr> </table>"
    }

    override fun doInBackground(vararg lessonItem: JSONObject?): ArrayList<String> {
        // Consumers read results by position: name, rule_title, rule_text, ex_title, ex_text or
        // "", ex_level, question, eg_text, eg_title, raw exercise.
        val list = ArrayList<String>()
        try {
            // On a JSONException the trace is printed and execution continues, and the name is not
            // added.
            lessonPart = lessonItem[0]!!.getJSONObject("$part")
            list.add(lessonItem[0]!!.getString("name"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val ex  = lessonPart.getString("ex_level")
        val s =  when {
            job == 8 -> {
                // System2u output has the form "text;a;b". The text becomes the exercise and a and
                // b become `solution`.
                val l = System2u.random(ex.toInt()).split(';')
                solution = Pair(l[1].toInt(), l[2].toInt())
                l[0]
            }
            // Fraction difficulty moves up by 6 for each level above 1. At level 3 with ex_level 2
            // the generator gets 14.
            job == 7 -> Fraction.random(ex.toInt() + (level - 1) * 6)
            job == 6 -> PGCD.randomExo(ex.toInt())
            job == 0 -> Calc.random(ex.toInt())
            job == 9 -> Power.random(ex.toInt())
            job == 1 -> Functions.randomQuestion(ex.toInt(), index)
            // The boolean is true when the question index is even.
            job == 14 -> Proportional.random(ex.toInt(), index % 2 == 0)
            listOf(10, 11, 12, 13).contains(job) -> Rational.random(ex.toInt())
            else -> Unknowns.random(ex.toInt())
        }
        list.add(lessonPart.getString("rule_title"))
        list.add(lessonPart.getString("rule_text"))
        list.add(lessonPart.getString("ex_title"))
        list.add( when {
            // For these jobs ex_text is consumed as the question template, so its own slot is
            // blank.
            listOf(1, 10, 11, 12, 13, 14).contains(job) -> ""
            job == 7 && ex.toInt() == 4 && level != 1 -> ""
            else -> lessonPart.getString("ex_text")
        } )
        list.add(ex)
        list.add(
            when {
                listOf(1, 10, 11, 12, 13, 14).contains(job) -> {
                    // A non-empty `question` from `init` replaces the lesson's ex_text template.
                    makeQuestion(s, if (question == "") lessonPart.getString("ex_text") else question, ex.toInt())
                }
                job == 7 && ex.toInt() == 4 && level != 1 -> {
                    makeQuestion(s, if (question == "") lessonPart.getString("ex_text") else question, ex.toInt())
                }
                else -> Unknowns.toTex(s)
            }
        )
        list.add(lessonPart.getString("eg_text"))
        list.add(lessonPart.getString("eg_title"))
        list.add(s)
        return list
    }

    override fun onPostExecute(result: ArrayList<String>?) {
        super.onPostExecute(result)
        // Job 8 also receives the solution pair parsed in `doInBackground`.
        if (job == 8)
            asyncResponse!!.processFinish(result!!, solution)
        else
            asyncResponse!!.processFinish(result!!)
    }
}
