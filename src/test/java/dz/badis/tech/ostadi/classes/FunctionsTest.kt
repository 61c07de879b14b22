/*
 * Tests lesson kind 1 (functions) from question to checked answer. Each lesson is drawn with a
 * placeholder template, and its question is a comma-separated list of key=value codes that keys
 * turns into a map. The test then checks the shown text against that map and solves the question.
 * Values of a and b rebuilt from the same map are compared with the solver's last step. The typed
 * steps must be accepted, and once their last value is changed they must be refused. The other
 * tests feed fixed question codes straight to Functions, Answers and the checker.
 */
package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lesson kind 1 (functions): generator, worked solution and answer check. */
@RunWith(RobolectricTestRunner::class)
class FunctionsTest {
    /**
     * Each '&' name is a placeholder; the first test expects every key except Q, o and m to be
     * replaced in the shown text by its value in TeX form.
     */
    private val template = "f(x)=&ax+&b; f(&x1)=&y1; f(&x2)=&y2; &o &u%; &m"
    private val materials = listOf(R.string.selenium, R.string.zink, R.string.magnesium, R.string.copper, R.string.tin,
        R.string.chromium, R.string.platinum, R.string.gold, R.string.uranium, R.string.mercury, R.string.lead,
        R.string.silver, R.string.silicon, R.string.iron)
    /**
     * Index-aligned with materials: for the key m, y1/x1 must equal the entry at index m.
     */
    private val densities = listOf(4810, 7140, 1738, 8960, 7310, 7190, 21450, 19320, 19050, 13534, 11340, 10490, 2329, 7874)

    /**
     * Splits at the first '=' of each item, so "a=2,b=3,x1=4,Q=y" gives {a=2, b=3, x1=4, Q=y}; a
     * repeated key keeps its last value.
     */
    private fun keys(q: String) = q.split(',').associate { it.substringBefore('=') to it.substringAfter('=') }
    private fun value(expr: String) = toDouble(CalcV2(expr, Root()).result)
    /** The expression [expr] of x at [x]. */
    private fun valueAt(expr: String, x: Int) = value(expr.replace(Regex("(\\d)x"), "$1*x").replace("x", "($x)"))
    /** The steps as a learner types them: one line each, a bare value continuing the line before. */
    private fun typed(steps: List<String>): MutableList<String> {
        // A first step with no '=' still starts its own line, since there is no line before it to
        // continue.
        val lines = ArrayList<String>()
        for (s in steps.map { it.replace(" ", "") })
            // For example, steps "f(4) = 2×4+3" and "11" become the single line "f(4)=2×4+3=11".
            if (!s.contains('=') && lines.isNotEmpty()) lines[lines.size - 1] += "=$s" else lines.add(s)
        return lines
    }
    private fun near(expected: Double, actual: Double, what: String) =
        assertEquals(what, expected, actual, 1e-9 * Math.max(1.0, Math.abs(expected)))

    @Test
    fun everyLevelIsShownSolvedAndChecked() {
        // Pairs of level and question index; level 6 is drawn with indices 1, 2 and 3, and each
        // pair is drawn three times.
        for ((level, index) in listOf(1 to 2, 2 to 2, 3 to 2, 4 to 2, 5 to 2, 6 to 1, 6 to 2, 6 to 3)) repeat(3) {
            var lesson = Tasks.lesson(1, level, Tasks.lessonPart(level, exText = template), index)
            var k = keys(lesson.question)
            // Two points on one horizontal line or on a line through 0 give f(x)=4 or b=0, which the check refuses
            while (level == 4 && (value(k["y1"]!!) == value(k["y2"]!!) || value(k["x1"]!!) == value(k["x2"]!!) ||
                        value(k["y1"]!!) * value(k["x2"]!!) == value(k["y2"]!!) * value(k["x1"]!!))) {
                lesson = Tasks.lesson(1, level, Tasks.lessonPart(level, exText = template), index)
                k = keys(lesson.question)
            }
            val q = lesson.question
            val shown = lesson.list[6]
            // The lesson's item 4 is expected empty, and item 6 holds the text shown to the
            // learner.
            assertEquals(q, "", lesson.list[4])
            for ((key, v) in k) when (key) {
                "Q" -> {}
                "o" -> assertTrue(q, shown.contains(Tasks.string(if (v == "-") R.string.offerMinus else R.string.offerPlus)))
                "m" -> {
                    assertTrue(q, shown.contains(Tasks.string(materials[v.toInt()])))
                    near(densities[v.toInt()].toDouble(), value(k["y1"]!!) / value(k["x1"]!!), q)
                }
                else -> assertTrue("$q: $shown", !shown.contains("&$key") && shown.contains(Unknowns.toTex(v)))
            }

            val steps = Tasks.solve(1, level, q).steps!!
            val last = steps.last().replace(" ", "")
            val twoPoints = k.containsKey("x1") && k.containsKey("x2")
            // With a percentage u, a is 1 ± u/100 (o "-" with u 20 gives 0.8). Without one, a is
            // the given a, the slope through both points, or y1/x1 for one point.
            val a = if (k.containsKey("u")) 1 + (if (k["o"] == "-") -1 else 1) * value(k["u"]!!) / 100
                else if (k.containsKey("a")) value(k["a"]!!)
                else if (twoPoints) (value(k["y1"]!!) - value(k["y2"]!!)) / (value(k["x1"]!!) - value(k["x2"]!!))
                else value(k["y1"]!!) / value(k["x1"]!!)
            // With no b and only one point, the function is linear, so b is 0.
            val b = if (k.containsKey("b")) value(k["b"]!!) else if (twoPoints) value(k["y1"]!!) - a * value(k["x1"]!!) else 0.0
            // For an image or an antecedent, the last step's value is compared. Any other Q asks
            // for the expression, which is checked at x = 0 (b) and x = 1 (a + b), and those two
            // values fix a line.
            when (k["Q"]) {
                "f(x1)" -> near(a * value(k["x1"]!!) + b, value(last.substringAfter(")=")), q)
                "x1" -> near((value(k["y1"]!!) - b) / a, value(last.substringAfter("x=")), q)
                else -> {
                    near(b, valueAt(last.substringAfter("f(x)="), 0), q)
                    near(a + b, valueAt(last.substringAfter("f(x)="), 1), q)
                }
            }

            val answer = typed(steps)
            assertEquals("$q: $answer", Tasks.string(R.string.goodjob), Tasks.check(1, level, q, answer.joinToString("\n")).message)
            // "x=4" becomes "x=123457", so only the final value is wrong.
            answer[answer.size - 1] = answer.last().substringBeforeLast('=') + "=123457"
            assertEquals("$q: $answer", Tasks.string(R.string.wrong_in), Tasks.check(1, level, q, answer.joinToString("\n")).message)
        }
    }

    @Test
    fun eachQuestionCodeBuildsStepsThatAreAccepted() {
        val image = "f(4)=11"
        val antecedent = "x=4"
        val linear = "f(x)=2x"
        val affine = "f(x)=2x+3"
        // Every code for one kind of answer must end at the same line: for instance a=2, b=3, x1=4
        // gives f(4)=2×4+3=11, and the two points (1,5), (3,9) give 2x+3.
        for ((q, end) in listOf(
            "a=2,b=3,x1=4,Q=y" to image, "a=2,b=3,x1=4,Q=Y1" to image, "a=2,b=3,x1=4,q=f(x1)" to image,
            "a=2,b=3,y1=11,Q=x" to antecedent, "a=2,b=3,y1=11,Q=x1" to antecedent,
            "x1=4,y1=8,Q=a" to linear, "x1=4,y1=8,Q=f(x)" to linear,
            "x1=1,y1=5,x2=3,y2=9,Q=b" to affine, "x1=1,y1=5,x2=3,y2=9,Q=ab" to affine, "x1=1,y1=5,x2=3,y2=9,Q=f(x)" to affine,
            "a=2,x1=1,y1=5,Q=b" to affine
        )) {
            val f = Functions(q)
            assertEquals(q, end, f.steps.last().replace(" ", ""))
            // The dispatch takes the coefficient from one point, and a and b from two points unless a is given
            assertEquals(q, end == linear, f.steps.first().replace(" ", "") == "a=y1/x1")
            // The case with a given and one point also ends at the affine form but starts from
            // neither formula.
            assertEquals(q, end == affine && q.contains("x2"), f.steps.first().replace(" ", "") == "a=(y1-y2)/(x1-x2)")
            // The typed steps of each case must check to the map {32=32}.
            assertEquals(q, hashMapOf(32 to 32), Answers(typed(f.steps).joinToString("\n"), true).check(Functions(q)))
        }
    }

    @Test
    fun aWrongLineIsRefusedInEveryKindOfGroup() {
        val antecedent = "a=2,b=3,y1=11,Q=x1"
        // Each triple holds a question, an answer with one wrong line, and that line's 1-based
        // number, which the check reports in res[8].
        for ((q, answer, line) in listOf(
            Triple(antecedent, "f(x)=2x+4\n2x+3=11\nx=4", 1),      // the expression
            Triple(antecedent, "f(x)=2x+3\n2x+3=11\n2x=9", 3),     // an equation in x
            Triple("a=2,x1=1,y1=5,Q=b", "5=2×1+b\nb=4", 2),         // a value of b
            Triple("a=2,b=3,x1=4,Q=f(x1)", "f(4)=2×4+3\nf(4)=12", 2), // a value chain
            Triple("x1=4,y1=8,Q=a", "f(x)=ax+b", 1),               // the affine form for a linear function
            Triple("x1=4,y1=8,Q=a", "a=8/4\na=b", 2)              // a known name without a value
        )) {
            val result = Tasks.check(1, 3, q, answer)
            assertEquals(answer, Tasks.string(R.string.wrong_in), result.message)
            assertEquals(answer, line, result.res[8])
        }
    }

    @Test
    fun unfinishedUnsimplifiedAndUnreadableAnswers() {
        // An answer that stops before the asked value gets notFinish, x+x left as it is gets
        // simplify, and a bare expression with no left side gets unaccepted.
        assertEquals(Tasks.string(R.string.notFinish), Tasks.check(1, 2, "a=2,b=3,y1=11,Q=x1", "f(x)=2x+3").message)
        assertEquals(Tasks.string(R.string.notFinish), Tasks.check(1, 3, "x1=4,y1=8,Q=f(x)", "a=8/4=2").message)
        assertEquals(Tasks.string(R.string.simplify), Tasks.check(1, 3, "x1=4,y1=8,Q=f(x)", "f(x)=x+x").message)
        assertEquals(Tasks.string(R.string.unaccepted), Tasks.check(1, 1, "a=2,b=3,x1=4,Q=f(x1)", "2×4+3").message)
    }
}
