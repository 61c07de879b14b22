/*
 * Solves a maths exercise off the main thread and hands its solution steps and result object to a
 * listener. The caller sets job and mLevel through init before execute. doInBackground uses job to
 * choose a solver, builds it from the first parameter string and uses mLevel to pick a variant. It
 * stores the solver or its result in the shared field any and returns the solver's Steps.
 * onPostExecute passes both the steps and any to asyncResponse, which must be set by then.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import dz.badis.tech.ostadi.classes.Calc
import dz.badis.tech.ostadi.classes.CalcV2
import dz.badis.tech.ostadi.classes.Equation
import dz.badis.tech.ostadi.classes.Fraction
import dz.badis.tech.ostadi.classes.Functions
import dz.badis.tech.ostadi.classes.PGCD
import dz.badis.tech.ostadi.classes.Power
import dz.badis.tech.ostadi.classes.Proportional
import dz.badis.tech.ostadi.classes.Questions
import dz.badis.tech.ostadi.classes.Rational
import dz.badis.tech.ostadi.classes.Root
import dz.badis.tech.ostadi.classes.Roots
import dz.badis.tech.ostadi.classes.System2u
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.classes.toRoots
import dz.badis.tech.ostadi.interfaces.AsyncResponse
import dz.badis.tech.ostadi.level

class LoadResultAsyncTask(@SuppressLint("StaticFieldLeak") val context: Context) :
    AsyncTask<String?, Int?, Unknowns.Steps?>() {
    /**
     * Selects the branch in doInBackground, with 1 (Functions) as the default; codes that no
     * branch matches, including 2 and 3, fall through to the Unknowns branch.
     */
    private var job = 1 /*
0 = Root
1 = Functions
3 = Unknowns
4 = Equation
5 = Equation
6 = PGCD
7 = Question
8 = Système
9 = Scientific Notation
10 = ecriture scientifique
11 = facteur premier
12 = ecriture decimal
13 = PGCD et SF
14 = Proportional
*/
    var asyncResponse: AsyncResponse? = null
    /**
     * Chooses the variant inside a branch; several branches use mLevel % 6, so 7 behaves like 1.
     */
    var mLevel = 1
    /**
     * Sent to the listener with the steps; branches 6 and 13 with level 1 never assign it, so it
     * stays a plain Any there.
     */
    var any: Any = Any()
    /**
     * Must run before execute, because doInBackground reads both fields.
     */
    fun init(mLevel: Int = 1, job: Int) {
        this.job = job
        this.mLevel = mLevel
    }

    /**
     * Only params[0] is used; most branches force it non-null with !!, so a null input throws.
     */
    override fun doInBackground(vararg params: String?): Unknowns.Steps {
        val steps: Unknowns.Steps
        when (job) {
            8 -> {
                any = System2u(params[0]!!)
                // Levels 1 to 3 call different System2u methods; any other level solves with
                // argument 2.
                when(mLevel) {
                    1 -> (any as System2u).getEquivalantEquation()
                    2 -> (any as System2u).getY()
                    3 -> (any as System2u).solveSystem(1)
                    else -> (any as System2u).solveSystem(2)
                }
                steps = (any as System2u).steps
                steps.isEquation = true
                return steps
            }
            1 -> {
                any = Functions(params[0]!!)
                steps = (any as Functions).steps
                steps.isEquation = true
            }
            10, 11, 12 -> {
                // Input may be a comma-separated key=value list whose q entry holds the
                // expression, e.g. "q=3/4,t=1" gives "3/4"; if there is no q key, s stays an empty
                // string.
                var input = if (params[0]!!.contains('q')) {
                    var s: String? = ""
                    val sp = params[0]!!.split(',')
                    for (i in sp) {
                        when (i.split('=')[0]) {
                            "q" -> s = i.split('=')[1]
                        }
                    }
                    s!!
                } else {
                    params[0]!!
                }
                // The second Rational argument is 1 only for job 11 and 0 for jobs 10 and 12.
                val calc = CalcV2(input, Rational(1.0, if (job == 11) 1 else 0))
                any = calc.result
                steps = calc.steps
            }
            9 -> {
                val f = params[0]
                val calc = CalcV2(f!!, Power())
                any = calc.result
                steps = calc.steps
                // At level 5, the scientific form of the Power result is appended as an extra
                // step.
                if (mLevel == 5) steps.add((any as Power).toScientific().toString())
            }
            14 -> {
                val f = params[0]
                val prop = Proportional(f!!)
                if (mLevel == 4){
                    // Builds y0/x0 from truncated values, e.g. y0 = 6.0 and x0 = 4.0 give "6/4".
                    any = Fraction("" + prop.y0.toInt() + "/" + prop.x0.toInt(), 13)
                    steps = (any as Fraction).steps
                }
                else {
                    any = prop
                    steps = (any as Proportional).steps
                }
            }
            13 -> {
                steps = Unknowns.Steps()
                when (mLevel % 6) {
                    1 -> {
                        var a = 0
                        var b = 0
                        // Accepts either "a=12,b=18" or "12÷18"; both forms produce only the first
                        // PGCD step.
                        if (params[0]?.contains(',') == true) {
                            val sp = params[0]!!.split(',')
                            for (i in sp) {
                                when (i.split('=')[0]) {
                                    "a" -> a = i.split('=')[1].toInt()
                                    "b" -> b = i.split('=')[1].toInt()
                                    "q" -> i.split('=')[1]
                                }
                            }
                            val pgcd = PGCD(a, b, 2)
                            steps.add(pgcd.steps[0])
                            steps.isEquation = true
                        } else {
                            val ss = params[0]!!.split('÷')
                            val pgcd = PGCD(ss[0].toInt(), ss[1].toInt(), 2)
                            steps.add(pgcd.steps[0])
                            steps.isEquation = true
                        }
                    }
                    2, 3, 4, 5, 0 -> {
                        var a = 0
                        var b = 0
                        var input = ""
                        // With a key list, q is the expression and t and f become the Rational
                        // arguments, e.g. "q=2/6,t=1,f=0" gives Rational(1.0, 1, 0). That path
                        // returns early with only the result string as its step.
                        if (params[0]?.contains(',') == true) {
                            val sp = params[0]!!.split(',')
                            for (i in sp) {
                                when (i.split('=')[0]) {
                                    "q" -> input = i.split('=')[1]
                                    "t" -> a = i.split('=')[1].toInt()
                                    "f" -> b = i.split('=')[1].toInt()
                                }
                            }
                            val calc = CalcV2(input, Rational(1.0, a, b))
                            any = calc.result
                            steps.add((any as Rational).toString())
                            return steps
                        } else {
                            // Without commas, the text after '=' is used, so "x=3/4" becomes
                            // "3/4".
                            input = if (params[0]!!.contains('=')) params[0]!!.split('=')[1] else params[0]!!
                        }
                        val calc = CalcV2(input, Rational(1.0, 0))
                        any = calc.result
                        steps.add((any as Rational).toString())
                    }
                }
            }
            6 -> {
                val input = "" + Fraction.deleteSpaces(params[0]!!)
                val a: Int
                val b: Int
                // For "PGCD(12,18)", index 5 up to the comma gives "12", and the text after the
                // comma up to lastIndex gives "18", dropping the closing parenthesis. Otherwise
                // the input is read as "12,18".
                if (input.contains("PGCD(")) {
                    val sp =
                        input.subSequence(5, input.indexOf(',')).toString()
                    val sp2 = input.subSequence(input.indexOf(',') + 1, input.lastIndex).toString()
                    a = sp.toInt()
                    b = sp2.toInt()
                } else {
                    val sp = input.split(',')
                    a = sp[0].toInt()
                    b = sp[1].toInt()
                }
                // Level 1 keeps only the first PGCD step, level 2 uses PGCD mode 1, level 4 uses
                // the Fraction built from a and b, and every other level gives the full mode-2
                // steps.
                steps = when (mLevel) {
                    1 -> {
                        // only the first step of the PGCD is shown
                        val p = PGCD(a, b, 2)
                        val first = Unknowns.Steps()
                        first.add(p.steps[0])
                        first
                    }
                    2 -> PGCD(a, b, 1).steps
                    4 -> Fraction(a.toLong(), b.toLong()).steps
                    else -> PGCD(a, b, 2).steps
                }
                steps.isEquation = true
            }
            0 -> {
                // Levels 1 and 3 compute with Root, all other levels with Roots.
                val calc = if (listOf(1, 3).contains(mLevel)) Calc(params[0]!!, Root()) else Calc(
                    params[0]!!,
                    Roots()
                )
                val result = calc.getResult()
                // A Roots result of size one is unwrapped to its element. If the cast fails, the
                // result goes through toRoots. When the input has no √, the first root parsed from
                // the raw input is used instead.
                any = try {
                    val t = result as Roots
                    if (t.size == 1)
                        t[0]
                    else
                        t
                } catch (e: Exception) {
                    val t = toRoots(result)
                    if (!Regex("√").containsMatchIn(params[0]!!))
                        Roots(params[0]!!)[0]
                    else
                        if (t.size == 1)
                            t[0]
                        else
                            t
                }
                steps = calc.steps
            }
            7 -> {
                // "q=3/4,x=1" gives "3/4", "x=3/4" gives "3/4", and input without '=' is used
                // whole.
                val input = if (params[0]?.contains(',') == true && params[0]!!.contains('=')) {
                    params[0]!!.split(',')[0].split('=')[1]
                } else {
                    if (!params[0]!!.contains('=')) {
                        params[0]
                    } else {
                        params[0]!!.split('=')[1]
                    }
                }
                // For mLevel % 6 == 4, the list arguments also depend on the global level.
                val r = when (mLevel % 6) {
                    4 -> {
                        if (level == 1)
                            Questions(input!!, 7, arrayListOf(0), arrayListOf(0, 3))
                        else
                            Questions(input!!, 7, arrayListOf(0, 4), arrayListOf(0, 3))
                    }
                    else -> Questions(input!!, 7, arrayListOf(0, 8), arrayListOf(13))
                }
                // The cast throws if the question's value is not a Fraction.
                any = r.value as Fraction
                steps = r.steps
            }
            // Jobs 4 and 5 are handled identically.
            4, 5 -> {
                any = Equation(params[0]!!)
                (any as Equation).resolve()
                steps = (any as Equation).steps
            }
            else -> {
                any = Unknowns(params[0]!!)
                // Job 3 runs analysisWithoutDelta before its steps are read; other unmatched jobs
                // use the steps as built.
                if (job == 3) {
                    (any as Unknowns).analysisWithoutDelta()
                }
                steps = (any as Unknowns).steps
            }
        }
        return steps
    }

    override fun onPostExecute(result: Unknowns.Steps?) {
        super.onPostExecute(result)
        // Both the listener and the result are forced non-null; the listener receives the steps
        // together with whatever any holds.
        asyncResponse!!.processFinish(result!!, any)
    }

}
