package dz.badis.tech.ostadi

import dz.badis.tech.ostadi.classes.Fraction
import dz.badis.tech.ostadi.classes.PGCD
import dz.badis.tech.ostadi.classes.toDouble
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Lesson kinds 6 (PGCD), 7 (fractions), 10-12 (Z and Q), 13 (division, rounding) and 14 (proportionality). */
@RunWith(RobolectricTestRunner::class)
class PgcdFractionRationalTest {
    private val good get() = Tasks.string(R.string.goodjob)
    private val wrong get() = Tasks.string(R.string.wrong_in)

    @After
    fun schoolYearBack() {
        level = 1
    }

    /**
     * The learner's lines with the last number of the last line raised by one, a decimal in its
     * units so that rounding does not take it back ("yes" and "no" swapped).
     */
    private fun wrongLast(lines: List<String>): String {
        val last = lines.last()
        val n = Regex("\\d+(\\.\\d+)?").findAll(last).lastOrNull()
        val bad = if (n == null) (if (last == "yes") "no" else "yes") else last.replaceRange(n.range, (n.value.toBigDecimal() + BigDecimal.ONE).toPlainString())
        return (lines.dropLast(1) + bad).joinToString("\n")
    }

    /**
     * Generates a question, solves it, and checks the solution's steps (goodjob) and the same
     * steps with a wrong last line (wrong_in). Returns the question and the steps.
     */
    private fun exercise(job: Int, ex: Int, mLevel: Int = ex, wrongMessage: String = wrong,
                         lesson: (Int) -> Tasks.Result = { Tasks.lesson(job, it) }): Pair<String, List<String>> {
        val q = lesson(ex).question
        val steps = Tasks.solve(job, mLevel, q).steps!!.toList()
        // At PGCD level 4 a fraction that is already irreducible (a draw with PGCD 1) has no steps.
        if (job == 6 && ex == 4 && steps.isEmpty()) return q to steps
        assertTrue("no steps for $q", steps.isNotEmpty())
        // A difference of equal fractions ends at "0 / 12", which the check asks to simplify.
        if (steps.last().replace(" ", "").matches(Regex("0/\\d+"))) return q to steps
        assertEquals("$q: $steps", good, Tasks.check(job, mLevel, q, steps.joinToString("\n")).message)
        val bad = Tasks.check(job, mLevel, q, wrongLast(steps)).message
        assertTrue("$q: $steps -> $bad", bad.startsWith(wrongMessage))
        return q to steps
    }

    private fun numbers(s: String) = Regex("\\d+").findAll(s).map { it.value.toLong() }.toList()

    @Test
    fun pgcdEveryLevel() {
        for (ex in 1..6) repeat(3) {
            val (q, steps) = exercise(6, ex)
            val (a, b) = numbers(q)
            val gcd = BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).toLong()
            // levels 2 and 3 print "a,b", the others "PGCD(a,b)"
            assertEquals(q, ex in 2..3, !q.startsWith("PGCD("))
            when (ex) {
                1 -> numbers(steps.single()).let { assertEquals(maxOf(a, b), it[1] * it[2] + it[3]) }
                4 -> if (gcd > 1) assertEquals(listOf(a / gcd, b / gcd), numbers(steps.last()))
                else -> assertEquals(listOf(a, b, gcd), numbers(steps.last()))
            }
        }
    }

    @Test
    fun fractionsInYears2To4() {
        for (year in 2..4) for (ex in 1..6) {
            level = year
            // the generator's level, and the one the solver and checker get, counts six per year
            val lesson = Tasks.lesson(7, ex, Tasks.lessonPart(ex, "Compute &b of &a"))
            val (q, steps) = exercise(7, ex, ex + (year - 1) * 6) { lesson }
            if (ex == 4) {
                // "q=n×nom/den,a=n,b=nom/den": the text takes a and b, the steps end at the decimal value
                val (n, nom, den) = numbers(q)
                assertTrue(lesson.list[6], lesson.list[6].startsWith("Compute \\frac{$nom}{$den} of $n"))
                assertEquals(n * nom / den.toDouble(), steps.last().toDouble(), 0.001)
            }
        }
    }

    @Test
    fun operationsInZAndQEveryLevel() {
        for (job in 10..12) for (ex in 1..30) exercise(job, ex)
    }

    /** CalcV2 (the Z and Q solver) reads a leading +(...) and a root with a sign or factor as a number. */
    @Test
    fun signedGroupAndRootOperandInQ() {
        assertEquals(-6.0, toDouble(Tasks.solve(10, 1, "+(5-8)×2").any), 1e-9)
        assertEquals(-12.0, toDouble(Tasks.solve(10, 1, "-√(9)×2√(4)").any), 1e-9)
    }

    @Test
    fun divisionAndRoundingEveryLevel() {
        for (ex in 25..30) {
            val (q, steps) = exercise(13, ex, wrongMessage = if (ex == 25) Tasks.string(R.string.wrong_rest_in) else wrong)
            if (ex == 25) {
                val (a, b) = numbers(q).take(2).sortedDescending()
                assertEquals(listOf(a, b, a / b, a % b), numbers(steps.single()))
            }
        }
    }

    @Test
    fun proportionalityEveryLevel() {
        for (ex in 1..6) repeat(2) {
            val lesson = Tasks.lesson(14, ex)
            val shown = lesson.list
            assertFalse(shown[6], shown[6].contains("x0="))
            // the question is a table up to level 4, the lesson's text above it
            assertEquals(ex <= 4, shown[6].contains("<table>"))
            assertEquals("", shown[4])
            exercise(14, ex) { lesson }
        }
    }

    @Test
    fun pgcdHintsForUnfinishedAnswers() {
        val euclid = listOf("48=18×2+12", "18=12×1+6", "12=6×2+0", "PGCD(48,18)=6")
        fun check(lines: List<String>) = Tasks.check(6, 3, "48,18", lines.joinToString("\n")).message
        assertEquals(Tasks.string(R.string.last_step_Pgcd), check(euclid.take(3)))
        assertEquals(Tasks.string(R.string.not_finishPgcd) + " 2 ", check(euclid.take(2)))
        // a and b may be given in either order, PGCD in either case
        assertEquals(good, check(euclid.take(3) + listOf("PGCD(18,48)=6")))
        assertEquals(good, check(euclid.take(3) + listOf("pgcd(48,18)=6")))
        // a wrong remainder names its line
        assertEquals("$wrong 2 ", check(listOf("48=18×2+12", "18=12×1+5")))
        // the PGCD line comes first, so a wrong simplification is line 2, painted red
        val fraction = Tasks.check(6, 4, "PGCD(12,18)", "PGCD(12,18)=6\n12/17=2/3")
        assertEquals("$wrong 2 ", fraction.message)
        assertTrue(fraction.html, fraction.html.contains("<font color='red'>12/17"))
    }

    @Test
    fun pgcdWithAZero() {
        // the other number, by both ways and in either order (on a thread, as a loop that never ends fails here)
        val gcds = Executors.newSingleThreadExecutor().submit(Callable {
            listOf(0 to 12, 12 to 0).flatMap { (a, b) -> listOf(PGCD.pgcd(a, b), PGCD(a, b, PGCD.MINUS).toInt(), PGCD(a, b, PGCD.DIV).toInt()) }
        }).get(60, TimeUnit.SECONDS)
        assertEquals(List(6) { 12 }, gcds)
    }

    @Test
    fun divisionNamesAWrongQuotient() {
        assertEquals(Tasks.string(R.string.wrong_quotient_in) + " 1", Tasks.check(13, 25, "q=255÷4,a=255,b=4", "255=4×62+3").message)
    }

    @Test
    fun roundingFollowsTheQuestionsTypeAndDecimals() {
        // t=2 cuts to f decimals, t=3 rounds up
        assertEquals(good, Tasks.check(13, 27, "q=9.35751,t=2,f=1", "9.3").message)
        assertTrue(Tasks.check(13, 27, "q=9.35751,t=2,f=1", "9.4").message.startsWith(wrong))
        assertEquals(good, Tasks.check(13, 27, "q=9.35751,t=3,f=1", "9.4").message)
        // a value with f decimals or fewer is already rounded up: 9.35 stays, 9.3 is not 9.31
        assertEquals("9.35", Tasks.solve(13, 27, "q=9.35,t=3,f=2").steps!!.last())
        assertTrue(Tasks.check(13, 27, "q=9.3,t=3,f=2", "9.31").message.startsWith(wrong))
    }

    @Test
    fun divisionQuestionsInQHaveExactDividends() {
        // "(±a×b)÷(±b)" with a of at most two decimals: the dividend has at most two as well
        repeat(50) {
            val q = Tasks.lesson(10, 22).question
            assertTrue(q, q.matches(Regex("q=\\([+-]\\d+(\\.\\d{1,2})?\\)÷\\([+-]\\d+\\)")))
        }
    }

    @Test
    fun fractionsKeepTheirDecimalsAndPi() {
        // 0.29 is 29/100, though 0.29×100 is 28.999… as a Double
        assertEquals(good, Tasks.check(7, 1, "1/4 + 1/25", "0.29\n29/100").message)
        // 3π/4 is not 3/4, and its inverse is 4/(3π)
        assertTrue(Tasks.check(7, 1, "1/2 + 1/4", "3π/4").message.startsWith(wrong))
        assertEquals(4 / (3 * Math.PI), Fraction("3π/4").inv().toDouble(), 1e-12)
    }
}
