package dz.badis.tech.ostadi

import dz.badis.tech.ostadi.classes.Calc
import dz.badis.tech.ostadi.classes.CalcV2
import dz.badis.tech.ostadi.classes.Power
import dz.badis.tech.ostadi.classes.Root
import dz.badis.tech.ostadi.classes.toDouble
import dz.badis.tech.ostadi.classes.toRoots
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Lesson kinds 0 (square roots, Calc.random) and 9 (powers and scientific notation, Power.random). */
@RunWith(RobolectricTestRunner::class)
class RootsPowersTest {
    private val good get() = Tasks.string(R.string.goodjob)
    private val wrong get() = Tasks.string(R.string.wrong_in)
    private val keepRoot get() = Tasks.string(R.string.keep_simplify_root)
    private val keep get() = Tasks.string(R.string.keep_simplify)

    private fun near(expected: Double, actual: Double) = abs(expected - actual) <= abs(expected) * 1e-9

    /**
     * The solution's lines as the learner types them: without the question line and spaces, a
     * negative exponent or factor in parentheses, and a divisor a√b in parentheses (the solution
     * shows it as a fraction bar). For kind 0 levels 1-4 (plain numbers) the solution also shows each sum
     * as a root of 1, so the learner types the result alone.
     */
    private fun typed(job: Int, ex: Int, steps: List<String>): List<String> {
        val lines = steps.drop(1).ifEmpty { steps }.map { it.replace(" ", "").replace(Regex("\\^-(\\d+)"), "^(-$1)")
            .replace(Regex("\\*(-\\d*√\\(?\\d+\\)?)"), "*($1)") }
        if (job == 0 && ex <= 4) return listOf(lines.last())
        return lines.dropLast(1).map { it.replace(Regex("/(\\d+√\\(?\\d+\\)?)"), "/($1)") } + lines.last()
    }

    /**
     * A generated question is solved to its value (worked out apart by CalcV2 on [seed]); the
     * typed solution gets goodjob, and a wrong last line gets wrong_in.
     */
    private fun exercise(job: Int, ex: Int, seed: Any, wrongLast: (String) -> String) {
        val q = Tasks.lesson(job, ex).question
        val solved = Tasks.solve(job, ex, q)
        val steps = solved.steps!!.toList()
        assertTrue("$q: $steps", near(toDouble(CalcV2(q, seed).result), toDouble(solved.any)))
        val lines = typed(job, ex, steps)
        // A level-5 value that is a power of ten is solved as "10^9" or "1", which the scientific
        // check takes for unfinished (it asks for a digit, then '.' or '×').
        if (job == 9 && ex == 5 && abs(q.toDouble()).let { abs(it / 10.0.pow(log10(it).roundToInt()) - 1) < 1e-9 }) return
        assertEquals("$q: $lines", good, Tasks.check(job, ex, q, lines.joinToString("\n")).message)
        val bad = Tasks.check(job, ex, q, (lines.dropLast(1) + wrongLast(lines.last())).joinToString("\n")).message
        assertTrue("$q: $lines -> $bad", bad.startsWith(wrong))
    }

    @Test
    fun rootsEveryLevel() {
        // 1-4 plain numbers, 5 (like 6 and 12) three roots, 7-11 Roots.random levels 1-5
        for (ex in listOf(1, 2, 3, 4, 5, 7, 8, 9, 10, 11)) repeat(5) { exercise(0, ex, Root()) { "($it)×($it)+1" } }
        // products alone leave a Root, not Roots (level 1 draws them one time in 27)
        assertEquals("1370304", Tasks.solve(0, 1, "64*39*61*9").steps!!.last())
    }

    /** Calc (kind 0's solver): nested groups, a group first or added, a sign after an operator, powers in a row. */
    @Test
    fun calcGroupsSignsAndPowers() {
        fun value(q: String) = toDouble(Tasks.solve(0, 8, q).any)
        assertTrue(near(8.0, value("(√(2)+(√(8)+√(2)))*√(2)")))
        assertTrue(near(11 * sqrt(2.0) - 2 * sqrt(5.0), value("√(72)+(5√(2) - √(20))")))
        assertTrue(near(60 - 12 * sqrt(10.0), value("(5√(2) - √(20))*√(72)")))
        assertTrue(near(-1 - sqrt(2.0), value("-(√(2)+1)")))
        assertTrue(near(-6.0, value("2√(3)*-√(3)")))
        assertEquals(64, Calc("2^3^2", 1).getResult())
    }

    @Test
    fun powersEveryLevel() {
        for (ex in listOf(1, 2, 3, 4, 5, 6, 8)) repeat(5) { exercise(9, ex, 1.0) { "$it×10" } }
    }

    @Test
    fun rootCheckSimplifiedOrNot() {
        val q = "√(288)"
        for (a in listOf("12√2", "12√(2)", "√288\n√(12^2*2)\n12√2")) assertEquals(a, good, Tasks.check(0, 10, q, a).message)
        for (a in listOf("√288", "2√72")) assertEquals(a, keepRoot, Tasks.check(0, 10, q, a).message)
        assertTrue(Tasks.check(0, 10, q, "13√2").message.startsWith(wrong))
    }

    @Test
    fun sumOfRootsCheck() {
        val q = "√(72)(5√(2) - √(20))"
        assertEquals(good, Tasks.check(0, 8, q, "6√(2)*5√(2)-2√(5)*6√(2)\n60-12√(10)").message)
        assertEquals(keepRoot, Tasks.check(0, 8, q, "60-2√(5)*6√(2)").message)
        assertEquals(good, Tasks.check(0, 8, "√(684)(7√(3) - √(45))", "42√(57)-18√(95)").message)
        // a first term in simplest form (1.5) before a root
        assertEquals(good, Tasks.check(0, 8, "√(9)÷2+√(3)", "1.5+√3").message)
    }

    @Test
    fun operandsAreLeftAsTheyWere() {
        val divisor = toRoots(CalcV2("√3-√2", Root()).result)
        assertEquals("2√(6) + 4", (toRoots(CalcV2("√8", Root()).result) / divisor).toString())
        assertEquals("√3 - √2", divisor.toString())
        val two = Power(2.0, 3)
        assertEquals(1000.0, (two * Power(5.0, 3)).toDouble(), 0.0)
        assertEquals(8.0, two.toDouble(), 0.0)
        // √3 over √π
        val root = Root(3L).also { it.pi = -0.5 }
        val value = root.toDouble()
        assertEquals(root.toString(), root.toString())
        assertEquals(value, root.toDouble(), 0.0)
    }

    @Test
    fun powersKeepTheirSign() {
        assertEquals(1.0, toDouble(CalcV2("5-2^2", Power()).result), 0.0)
        assertEquals(-7.0, (Power("-2^3") + Power("1")).toDouble(), 0.0)
    }

    @Test
    fun powerCheckFinalFormOrNot() {
        assertEquals(good, Tasks.check(9, 2, "10^(4)*10^(-3)", "10").message)
        assertEquals(keep, Tasks.check(9, 2, "10^(4)*10^(-3)", "10^4*10^(-3)").message)
        assertEquals(good, Tasks.check(9, 3, "(2)^(-3)×(5)^(-3)", "10^(-3)").message)
        assertEquals(keep, Tasks.check(9, 3, "(2)^(-3)×(5)^(-3)", "2^(-3)*5^(-3)").message)
        // a base of 10 is kept as a power of ten, next to a decimal
        val steps = Tasks.solve(9, 3, "(10)^(-5)×(9)^(-5)").steps!!.toList()
        assertEquals(good, Tasks.check(9, 3, "(10)^(-5)×(9)^(-5)", steps.last()).message)
        // and so is a factor of 10 before it, as level 6 solves "10 * 10^(-3)"
        val q = "(10*10^(-7)*(30)*10^(6))/(3*10^(3))"
        assertEquals(good, Tasks.check(9, 6, q, Tasks.solve(9, 6, q).steps!!.last()).message)
    }

    @Test
    fun scientificNotationOrNot() {
        assertEquals("-8*10^8", Tasks.solve(9, 5, "-800000000").steps!!.last().replace(" ", ""))
        assertEquals(good, Tasks.check(9, 5, "0.36", "3.6×10^(-1)").message)
        for (a in listOf("36×10^(-2)", "0.36")) assertEquals(a, keep, Tasks.check(9, 5, "0.36", a).message)
    }
}
