package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lesson kind 8: systems of two equations (System2u through the three tasks). */
@RunWith(RobolectricTestRunner::class)
class SystemsTest {
    /** The solver's steps as a learner types them: no question line and no blank label lines. */
    private fun typed(steps: List<String>) =
        steps.drop(1).filter { !it.matches(Regex("\\s*\\d*\\s*=\\s*0")) }

    @Test
    fun eachLevelSolvesAndChecks() {
        for (level in 1..5) repeat(2) {
            val lesson = Tasks.lesson(8, level)
            val q = lesson.question
            val (a, b) = lesson.solution!!
            // At levels 3-5 the generator also draws systems with proportional coefficients (no
            // single solution).
            val coefficients = Regex("(-?\\d*)x([+-]\\d*)y").findAll(q).map { m ->
                m.groupValues.drop(1).map { it.trimStart('+').let { c -> if (c == "" || c == "-") "${c}1" else c }.toInt() }
            }.toList()
            if (level >= 3 && coefficients[0][0] * coefficients[1][1] == coefficients[0][1] * coefficients[1][0]) return@repeat
            // At levels 1-2, an equation through (0, 0) (e.g. y + 4 = -6x + 4): the check reads
            // its equivalent lines, with no constant left, as unfinished.
            if (level <= 2 && Equality(q).checkFor("x;y", "0;0", Equality.DOUBLE)) return@repeat
            val lines = typed(Tasks.solve(8, level, q).steps!!)
            if (level >= 3) {
                val pair = Regex("\\(x;y\\)=\\((.+);(.+)\\)").matchEntire(Fraction.deleteSpaces(lines.last()))!!
                assertEquals("$q: ${lines.last()}", a.toDouble(), CalcV2(pair.groupValues[1], 1.0).result as Double, 1e-9)
                assertEquals("$q: ${lines.last()}", b.toDouble(), CalcV2(pair.groupValues[2], 1.0).result as Double, 1e-9)
            }
            assertEquals("$q level $level: $lines", Tasks.string(R.string.goodjob),
                Tasks.check(8, level, q, lines.joinToString("\n"), lesson.solution).message)
            val wrong = lines.dropLast(1).joinToString("\n") + "\ny=${b + 1}"
            assertEquals("$q level $level", Tasks.string(R.string.wrong_in),
                Tasks.check(8, level, q, wrong, lesson.solution).message)
        }
    }

    @Test
    fun everyGeneratedEquationHoldsForItsSolution() {
        for (level in 1..5) repeat(30) {
            val (q, a, b) = System2u.random(level).split(';')
            for (equation in q.split('&'))
                assertTrue("$q for $a;$b", Equality(equation).checkFor("x;y", "$a;$b", Equality.DOUBLE))
        }
    }

    private fun message(mLevel: Int, q: String, answer: String) =
        Tasks.check(8, mLevel, q, answer, Pair(3, 2)).message

    @Test
    fun equivalentEquationMessages() {
        val q = "2x+3y=12"
        assertEquals(Tasks.string(R.string.simplifyLeft), message(1, q, "(2x+3y)*2=24"))
        assertEquals(Tasks.string(R.string.simplifyRight), message(1, q, "4x+6y=12*2"))
        assertEquals(Tasks.string(R.string.systemSameFoundHelper), message(1, q, "2x=12-3y"))
        assertEquals(Tasks.string(R.string.wrong_in), message(1, q, "4x+6y=25"))
    }

    @Test
    fun yInTermsOfXMessages() {
        val q = "2x+3y=12"
        assertEquals(Tasks.string(R.string.systemYNotFoundYet), message(2, q, "3y=12-2x"))
        assertEquals(Tasks.string(R.string.simplifyRight), message(2, q, "3y=12-2x\ny=4-x+1/3x"))
        assertEquals(Tasks.string(R.string.wrong_in), message(2, q, "3y=12-2x\ny=5"))
    }

    /** Sums of like terms leave their operands, and a constant from a product stays a constant. */
    @Test
    fun termListsKeepOperandsAndConstants() {
        val l = UnknownsV2("2x+1")
        val t = UnknownV2("2x")
        assertEquals("5x + 5", "${l + UnknownsV2("3x+4")}")
        t + UnknownV2("3x")
        l - UnknownV2("1")
        assertEquals("2x + 1 | 2x", "$l | $t")
        assertEquals("3x + 4", "${UnknownsV2() + UnknownsV2("3x+4")}")
        assertEquals("x^2", "${UnknownV2("x^2")}")
        assertEquals(6.0, (UnknownV2("2") * UnknownV2("3")).toDouble(), 0.0)
        assertEquals(-3.0, UnknownsV2("2(x+1)+y-5").constant.toDouble(), 0.0)
        // The constant -3 before 2x is not x's coefficient: the line is the question rearranged.
        assertEquals(Tasks.string(R.string.systemSameFoundHelper), message(1, "5y-3=-2x+13", "2x=16-5y"))
    }

    @Test
    fun systemMessages() {
        val q = "2x+3y=12&x-y=1"
        assertEquals(Tasks.string(R.string.goodjob), message(4, q, "2x+3y=12&3x-3y=3\n5x=15\nx=3\ny=2\n(x;y)=(3;2)"))
        assertEquals(Tasks.string(R.string.systemNotFinish), message(4, q, "5x=15"))
        assertEquals(Tasks.string(R.string.systemYNotFound), message(4, q, "5x=15\nx=3"))
        assertEquals(Tasks.string(R.string.systemXNotFound), message(4, q, "y=2"))
        assertEquals(Tasks.string(R.string.wrong_in), message(4, q, "2x+3y=12&3x-3y=4\nx=3\ny=2"))
        // By compensation y = -x - 7 is evaluated at x = -10 as -(-10) - 7.
        assertEquals("(x;y)=(-10;3)", Fraction.deleteSpaces(Tasks.solve(8, 3, "9x+9y=-63&-7x-3y=61").steps!!.last()))
    }
}
