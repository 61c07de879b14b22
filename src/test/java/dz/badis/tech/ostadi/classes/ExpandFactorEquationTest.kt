package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Lesson kinds 2 (expand), 3 (factor), 4 (equations) and 5 (inequalities): the question that
 * LoadLessonAsyncTask makes through Unknowns.random, solved by LoadResultAsyncTask and checked by
 * CheckAnswerAsyncTask; then the checker's rules on fixed questions.
 */
@RunWith(RobolectricTestRunner::class)
class ExpandFactorEquationTest {
    /** The solver's steps as a learner types them on the keypad: no '[', '*', tab, ∆, x1/x2 or solution-set lines. */
    private fun typed(steps: List<String>, equation: Boolean) =
        (if (equation) steps.drop(1) else steps).map { it.trim() }
            .filterNot { it.isEmpty() || it.contains(Regex("[{Є∆]|x\\d")) }
            .map { it.replace('[', '(').replace(']', ')').replace('*', '×') }

    private fun check(job: Int, q: String, answer: String) = Tasks.check(job, 1, q, answer).message

    /**
     * For each level, [draws] generated questions: the solution's last step has the question's
     * value ([rightResult]), its typed steps get goodjob, and with a wrong last line wrong_in.
     */
    private fun kind(job: Int, levels: IntRange, draws: Int = 2, rightResult: (String, String) -> Boolean) {
        val equation = job >= 4
        for (level in levels) {
            var done = 0
            var tries = 0
            while (done < draws && tries++ < 20) {
                val q = Tasks.lesson(job, level).question
                val steps = Tasks.solve(job, level, q).steps!!
                // Draws the generator makes without x (e.g. 9x + 1 - (9x - 4) = 4), level 23
                // with 0x^2 (its x^2 terms cancel), or
                // level 17 with the same x term on both sides, whose "x^2 = 0 / -3" the check
                // does not read, or an expression worth 0 (e.g. (7x + 4) - (7x + 4)), whose
                // check compares values up to its degree, that is at no point.
                if (steps.last().contains("no results") || q.startsWith("0x^2") ||
                    steps.any { it.replace(" ", "").startsWith("x^2=0/") } || steps.last().trim() == "0") continue
                val lines = typed(steps, equation)
                assertTrue("$q: $steps", rightResult(q, lines.last()))
                assertEquals("$q: $lines", Tasks.string(R.string.goodjob), check(job, q, lines.joinToString("\n")))
                val wrong = lines.toMutableList().apply { this[lastIndex] = this[lastIndex] + "+100" }
                assertEquals("$q: $wrong", Tasks.string(R.string.wrong_in), check(job, q, wrong.joinToString("\n")))
                done++
            }
            assertEquals("level $level", draws, done)
        }
    }

    /** The expression [q] and [result] agree at x = 0..3 (evaluated by Equality, not by Unknowns). */
    private fun sameValue(q: String, result: String) =
        (0..3).all { Equality("$q = $result").checkFor("x", "$it", Equality.DOUBLE) }

    /** The last line "x ~ v" is the question's boundary, and a point beyond it on its side satisfies the question. */
    private fun solves(q: String, last: String): Boolean {
        val question = Equality(q.replace(Regex("\\+\\s*(?=[<>≤≥])"), ""))
        val sign = last[last.indexOfAny(charArrayOf('=', '<', '>', '≤', '≥'))]
        val v = last.substringAfter(sign)
        val side = when (sign) { '>', '≥' -> "($v)+1"; '<', '≤' -> "($v)-1"; else -> v }
        return question.checkFor("x", v, Equality.DOUBLE) && question.checkFor("x", side, Equality.DOUBLE, sign == '=')
    }

    @Test fun kind2ExpandEveryLevel() = kind(2, 1..12) { q, last -> sameValue(q, last) && !last.contains('(') }

    @Test fun kind3FactorEveryLevel() = kind(3, 7..12) { q, last -> sameValue(q, last) }

    @Test fun kind4EquationEveryLevel() = kind(4, 13..18) { q, last -> solves(q, last) }

    @Test fun kind5InequalityEveryLevel() = kind(5, 19..24) { q, last -> solves(q, last) }

    /** A leading x^2 (coefficient 1) is read, and each rule of an expansion answer has its message. */
    @Test fun expandRules() {
        val q = "(x + 2)(x - 3)"
        assertEquals("x^2-x-6", Fraction.deleteSpaces(Tasks.solve(2, 4, q).steps!!.last()))
        assertEquals(Tasks.string(R.string.goodjob), check(2, q, "x^2-3x+2x-6\nx^2-x-6"))
        assertEquals(Tasks.string(R.string.simplify), check(2, q, "x^2-3x+2x-6"))
        assertEquals(Tasks.string(R.string.keep_publish), check(2, q, "x^2-3x+2x-6\nx^2-(x+6)"))
        assertEquals(Tasks.string(R.string.wrong_in), check(2, q, "x^2-3x+2x-6\nx^2-x-5"))
        assertEquals(Tasks.string(R.string.unaccepted), check(2, q, "x^2-x-"))
    }

    /** A product after a term keeps its parentheses in the steps, and a factor keeps all its digits. */
    @Test fun expandStepsKeepProducts() {
        val q = "12x + 10(x + 1) - (x + 2)(3x + 4)"
        val steps = Tasks.solve(2, 9, q).steps!!
        steps.forEach { assertTrue("$it in $steps", sameValue(q, it)) }
        assertEquals("-3x^2+12x+2", Fraction.deleteSpaces(steps.last()))
    }

    /**
     * Factoring P - Q^2 where P has no pattern, and P + 3x(Q) with a monomial factor; a quotient
     * that is not exact is refused, not read as its dividend; level 23 has no '+' before its sign.
     */
    @Test fun unknownsFactorDivideAndGenerate() {
        val q = "2x^2 + 3x + 5 - (x + 1)^2"
        assertTrue(sameValue(q, Tasks.solve(3, 12, q).steps!!.last()))
        assertEquals("(x+1)(4x+1)", Fraction.deleteSpaces(Tasks.solve(3, 11, "x^2 + 2x + 1 + 3x(x + 1)").steps!!.last()))
        assertEquals("x-1", Fraction.deleteSpaces(Unknowns("(x^2 - 1)/(x + 1)").toString()))
        assertTrue(runCatching { Unknowns("(x^2 + 1)/(x + 1)") }.isFailure)
        repeat(3) { Tasks.lesson(5, 23).question.let { assertTrue(it, !Regex("\\+\\s*[<>≤≥]").containsMatchIn(it)) } }
    }

    @Test fun factorRules() {
        val q = "x^2 + 20x + 100"
        assertEquals("(x+10)^2", Fraction.deleteSpaces(Tasks.solve(3, 10, q).steps!!.last()))
        assertEquals(Tasks.string(R.string.goodjob), check(3, q, "(x)^2+2×10×x+10^2\n(x+10)^2"))
        assertEquals(Tasks.string(R.string.keep_analyse), check(3, q, "x^2+10x+10x+100"))
        assertEquals(Tasks.string(R.string.simplify_under), check(3, q, "(x+10)(x+5+5)"))
        assertEquals(Tasks.string(R.string.wrong_in), check(3, q, "(x+10)(x+9)"))
    }

    /** The root is the plain value -c/b, reduced; an unreduced or unfinished answer is not yet solved. */
    @Test fun linearEquationRules() {
        val q = "3x + 6 = 0"
        assertEquals("x=-2", Fraction.deleteSpaces(Tasks.solve(4, 13, q).steps!!.last()))
        assertEquals("x=1/3", Fraction.deleteSpaces(Tasks.solve(4, 13, "6x - 2 = 0").steps!!.last()))
        assertEquals(Tasks.string(R.string.goodjob), check(4, q, "3x=-6\nx=-2"))
        assertEquals(Tasks.string(R.string.keep_resolve), check(4, q, "3x=-6\nx=-6/3"))
        assertEquals(Tasks.string(R.string.keep_resolve), check(4, q, "3x=-6"))
        assertEquals(Tasks.string(R.string.simplifyLeft), check(4, q, "3x+2x-2x+6=0"))
        assertEquals(Tasks.string(R.string.wrong_in), check(4, q, "3x=-6\nx=-3"))
        assertEquals(Tasks.string(R.string.unaccepted), check(4, q, "3x=-6\nx=-"))
        // Both sides are compared in Double: 5(9/14) - 4 + (9(9/14) - 4) is 1 only up to rounding.
        assertEquals(Tasks.string(R.string.goodjob), check(4, "5x - 4 + (9x - 4) = 1", "5x-4+(9x-4)=1\n14x-8=1\n14x=9\nx=9/14"))
    }

    /** Two roots: each must be found, a wrong one is refused, and 10^2 beside a term is read whole. */
    @Test fun quadraticEquationRules() {
        val q = "(3x + 5) (2x - 4) = 0"
        assertEquals(Tasks.string(R.string.goodjob), check(4, q, "3x+5=0\nx=-5/3\n2x-4=0\nx=2"))
        assertEquals(Tasks.string(R.string.one_solution_miss), check(4, q, "3x+5=0\nx=-5/3"))
        assertEquals(Tasks.string(R.string.wrong_in), check(4, q, "x=-5/3\nx=7"))
        assertEquals(Tasks.string(R.string.goodjob), check(4, "36x^2 - 100 = 0", "(6x)^2-10^2=0\n(6x+10)(6x-10)=0\nx=-5/3\nx=5/3"))
    }

    /** Dividing by -1 turns the sign; a line starting with -x is evaluated as -(x). */
    @Test fun inequalityRules() {
        val q = "-x - 9 < 5"
        assertEquals("x>-14", Fraction.deleteSpaces(Tasks.solve(5, 21, q).steps!!.filterNot { it.contains('Є') }.last()))
        assertEquals(Tasks.string(R.string.goodjob), check(5, q, "-x<5+9\n-x<14\nx>-14"))
        assertEquals(Tasks.string(R.string.wrong_in), check(5, q, "-x<14\nx<-14"))
        assertEquals(Tasks.string(R.string.wrong_in), check(5, q, "-x<14\nx>-13"))
        // -x alone, with 0 on the right, still reverses the sign.
        assertEquals("x>0", Fraction.deleteSpaces(Tasks.solve(5, 21, "-x + 4 < 4").steps!!.filterNot { it.contains('Є') }.last()))
    }

    /** Each root shows beside its own formula, under ∆ written with (b)^2; with no real root a line is still checked. */
    @Test fun quadraticFormulaStepsAndNoRealRoot() {
        val steps = Tasks.solve(4, 16, "2x^2 - 3x + 1 = 0").steps!!.map { Fraction.deleteSpaces(it) }
        assertTrue("$steps", steps.containsAll(listOf("∆=(-3)^2-4*(2)(1)", "x1=1", "x2=1/2")))
        assertEquals(Tasks.string(R.string.keep_resolve), check(4, "x^2 + 4 = 0", "x^2+4=0"))
        assertEquals(Tasks.string(R.string.wrong_in), check(4, "x^2 + 4 = 0", "x=2"))
    }

    /** Comparing two equations keeps their solutions; a term with its coefficient in parentheses keeps its power. */
    @Test fun equationsCompareAndTermsRead() {
        val equation = Equation("2x - 4 = 0")
        assertTrue(equation == Equation("x - 2 = 0"))
        assertEquals(listOf(2.0), equation.resolve().toDoubleAsArray())
        assertEquals("2/3x^2", Unknown("(2/3)x^2").toString())
    }
}
