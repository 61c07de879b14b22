/*
 * Holds a linear system in x and y, given as "eq1&eq2", and either solves it while logging each
 * step or grades a learner's answer lines against its solution. The constructor splits the text at
 * '&' and seeds the shared steps log. solveSystem then runs substitution (compensation) or
 * elimination (addition); each appends to steps and stores an integer pair in result. The check
 * methods use a supplied solution when given, and otherwise checkEquationV2 computes it once
 * through solve. random builds new exercises whose integer solution is appended after ';'.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.abs

class System2u(system: String = "") {
    /**
     * Stage number written as its own step after each elimination stage; addition resets it to 1
     * before use.
     */
    var sNumber = 1
    val steps = Unknowns.Steps()
    private val firstEquationStr: String
    private var secondEquationStr: String = ""
    /**
     * Solution the checks test against; once isSolved is true, checkEquationV2 no longer calls
     * solve().
     */
    var result: Pair<Int,Int> = Pair(0,0)
    var isSolved = false

    init {
        val l = if (!system.contains('&')) system + "" else system
        val tab = l.split('&')
        steps.add(system)
        steps.isEquation = true
        this.firstEquationStr = tab[0]
        // Without '&' the second equation stays the empty string.
        if (tab.size > 1) {
            this.secondEquationStr = tab[1]
        }
    }

    /**
     * Any way other than COMPENSATION, ADDITION included, takes the elimination path.
     */
    fun solveSystem(way:Int) {
        isSolved = true
        if (way == COMPENSATION) {
            compensation()
        } else {
            addition()
        }
    }

    /**
     * Substitution: y taken from the first equation replaces each y of the second in parentheses,
     * that one-unknown equation gives x, and y is then evaluated at x; both are truncated to Int
     * when stored.
     */
    private fun compensation() {
        val y = getY()
        steps.add("")
        val equation = Equation(secondEquationStr.replace("y","($y)"))
        equation.resolve()
        val x = equation.solve[0] as Roots
        steps.addAll(equation.steps)
        steps.add("")
        val y2 = y.forX(x)
        for (s in y2.steps) {
            steps.add("y = $s")
        }
        steps.add("(x ; y) = ($x ; $y2)")
        result = Pair(x.toDouble().toInt(),y2.toDouble().toInt())
    }
    private fun addition() {
        sNumber = 1
        val tab1 = firstEquationStr.split('=')
        val tab2 = secondEquationStr.split('=')
        // Eliminating y yields x and eliminating x yields y; both calls share sNumber, so stage
        // numbers keep rising.
        val x = findWithAddition("y",tab1,tab2)
        val y = findWithAddition("x",tab1,tab2)
        steps.add("(x ; y) = ($x ; $y)")
        result = Pair(x.toDouble().toInt(),y.toDouble().toInt())
    }

    /**
     * Cramer's rule on integer coefficients, e.g. x+y=3 and x-y=1 give a=1, b=1, c=1, d=-1,
     * determinant -2, x=(-3-1)/-2=2, y=(1-3)/-2=1.
     */
    fun solve():Pair<Int,Int> {
        val tab1 = firstEquationStr.split('=')
        val tab2 = secondEquationStr.split('=')
        val left1 = UnknownsV2(tab1[0])
        val left2 = UnknownsV2(tab2[0])
        val a = left1.getFactorOf("x").toDouble().toInt()
        val b = left1.getFactorOf("y").toDouble().toInt()
        val c = left2.getFactorOf("x").toDouble().toInt()
        val d = left2.getFactorOf("y").toDouble().toInt()
        // Right sides must be plain integer text, or toInt throws NumberFormatException.
        val right1 = tab1[1].toInt()
        val right2 = tab2[1].toInt()
        // Integer division truncates, and a zero determinant d*a - b*c throws ArithmeticException.
        result = Pair(
            (d*right1 - b*right2)/(d*a - b*c),
            (a*right2 - c*right1)/(d*a - b*c)
        )
        isSolved = true
        return result
    }

    private fun findWithAddition(varNameDelete:String,tab1:List<String>,tab2:List<String>):Roots {
        // Writing the right side as "-(...)" leaves one expression per equation; its constant,
        // split off as right1/right2, is shown negated on the right of the logged pair.
        val left1 = UnknownsV2(tab1[0] + "-(" + tab1[1] + ')')
        val left2 = UnknownsV2(tab2[0] + "-(" + tab2[1] + ')')
        val right1 = UnknownV2(left1.constant.toString())
        val right2 = UnknownV2(left2.constant.toString())
        steps.add("${left1 - right1} = ${-right1}&${left2 - right2} = ${-right2}")
        steps.add("${sNumber++}")
        val x1 = left1.getFactorOf(varNameDelete).toDouble().toInt()
        val x2 = left2.getFactorOf(varNameDelete).toDouble().toInt()
        // Both equations are scaled so the removed variable reaches the lcm of its coefficients,
        // e.g. 2y and 3y give r=6, r1=3, r2=2.
        val r = PGCD.ppcm(abs(x1),abs(x2))
        val r1 = r/ abs(x1)
        val r2 = r/ abs(x2)
        val newLeft1 = (left1 - right1) * UnknownV2("$r1")
        // With opposite signs both factors stay positive; with equal signs the second factor is
        // negated, so 6y and -6y cancel when summed.
        val newLeft2 = (left2 - right2) * if (x1 * x2 < 0) UnknownV2("$r2") else -UnknownV2("$r2")
        val newRight1 = right1 * UnknownV2("$r1")
        val newRight2 = right2 * if (x1 * x2 < 0) UnknownV2("$r2") else -UnknownV2("$r2")
        // The scaled pair is logged only when a factor differs from 1, that is, when the
        // coefficients were not already equal in size.
        if (r1*r2 != 1) {
            steps.add("${newLeft1} = ${-newRight1}&${newLeft2} = ${-newRight2}")
            steps.add("${sNumber++}")
        }
        val equation = Equation("${if (varNameDelete == "x") (newLeft1 + newLeft2).toString().replace("y","x") else newLeft1 + newLeft2} = ${-newRight1-newRight2}")
        equation.resolve()
        if (varNameDelete == "x") for (s in equation.steps) steps.add(s.replace("x","y")) else steps.addAll(equation.steps)
        return equation.solve[0] as Roots
    }

    /**
     * Moves everything to the left, e.g. 2x+3y=7 becomes 2x+3y-7; the y term is cut out and the
     * rest negated to -2x+7, and since a=3 the log shows "3y = -2x+7" before dividing.
     */
    fun getY():Unknowns {
        steps.add("")
        val tab1 = firstEquationStr.split('=')
        val left1 = UnknownsV2(tab1[0] + "-(" + tab1[1] + ')')
        val a = left1.getFactorOf("y").toDouble().toInt()
        // The regex removes a y term with its optional sign and digits, so only the x part and
        // constant remain.
        var y:Unknowns = -Unknowns(Fraction.deleteSpaces(left1.toString()).replace("[+\\-]?\\d*y".toRegex(),""))
        if (a != 1) {
            steps.add("${a}y = ${y}")
            y /= a
        }
        steps.add("y = $y")
        return y
    }

    fun getEquivalantEquation() {
        steps.add("")
        // k lies in [2, 11), so k.toInt() is an integer from 2 to 10, and the same k multiplies
        // both sides.
        val k = Math.random()*9+2
        val tab1 = firstEquationStr.split('=')
        steps.add("(${tab1[0]})*${k.toInt()} = (${tab1[1]})*${k.toInt()}")
        steps.add("${CalcV2("(${tab1[0]})*${k.toInt()}",UnknownV2()).result} = ${CalcV2("(${tab1[1]})*${k.toInt()}",UnknownV2()).result}")
    }

    /**
     * getY runs first and appends its steps even when grading. Each line must hold at the
     * solution; only the last line is checked for being "y = ...", which is passed to
     * validatePublish.
     */
    fun checkY(answers:Answers,isSolved:Boolean = false,solution:Pair<Int,Int> = Pair(0,0)):HashMap<Int,Int> {
        val y = getY()
        if (isSolved) {
            this.isSolved = isSolved
            this.result = solution
        }
        for ((index, line) in answers.withIndex()) {
            // errorLine points at the current line until it passes, then at the next one; an empty
            // answer list reports CORRECT.
            answers.errorLine = index
            val side = line.split("=")
            if (!checkEquationV2(line)) {
                return hashMapOf(Answers.WRONG to index)
            }
            answers.errorLine = index+1
            if (index == answers.size-1) {
                // matches needs the whole left side to be exactly "y".
                return if (side[0].matches("y".toRegex())) hashMapOf(Answers.CORRECT to y.validatePublish(side[1],true)) else hashMapOf(Answers.CORRECT to Answers.NOT_FINISH_YET)
            }
        }
        answers.errorLine = answers.size+1
        return hashMapOf(Answers.CORRECT to Answers.CORRECT)
    }

    /**
     * Every equation, including both halves of a '&' line, must hold at the solution; the verdict
     * then depends on whether lines isolating x and y were seen.
     */
    fun checkSystem(answers:Answers,isSolved:Boolean = false,solution:Pair<Int,Int> = Pair(0,0)):HashMap<Int,Int> {
        if (isSolved) {
            this.isSolved = isSolved
            this.result = solution
        }
        var xFound:Boolean? = null
        var yFound:Boolean? = null
        for ((index, line) in answers.withIndex()) {
            answers.errorLine = index
            if (line.contains('&')) {
                for (equation in line.split("&")) {
                    if (!checkEquationV2(equation)) return hashMapOf(Answers.WRONG to index+1)
                }
            } else if (line.contains(";".toRegex())) {
                // lines matching this pattern are not checked
            } else {
                if (!checkEquationV2(line)) return hashMapOf(Answers.WRONG to index+1)
                val side = line.split("=")
                // A line counts as isolating x only if its left side is exactly "x" and its right
                // side has no y, and likewise for y.
                if (side[0].matches("x".toRegex()) && !side[1].contains('y')) xFound = true
                if (side[0].matches("y".toRegex()) && !side[1].contains('x')) yFound = true
            }
        }
        answers.errorLine = answers.size+1
        return if (xFound == true && yFound == true) hashMapOf(Answers.CORRECT to Answers.CORRECT)
        else if (xFound == true) hashMapOf(Answers.CORRECT to Answers.Y_NOT_FOUND)
        else if (yFound == true) hashMapOf(Answers.CORRECT to Answers.X_NOT_FOUND)
        else hashMapOf(Answers.CORRECT to Answers.NOT_FINISH_YET)
    }

    /**
     * Checks a rewritten first equation: the last line, if it has no '&', must have no brackets or
     * products left and a different x coefficient from the original, otherwise it is not finished
     * yet.
     */
    fun checkIsSame(answers:Answers,isSolved:Boolean = false,solution:Pair<Int,Int> = Pair(0,0)):HashMap<Int,Int> {
        if (isSolved) {
            this.isSolved = isSolved
            this.result = solution
        }
        for ((index, line) in answers.withIndex()) {
            if (!checkEquationV2(line)) return hashMapOf(Answers.WRONG to index+1)
            else if (!line.contains("&".toRegex()) && index == answers.size-1) {
                answers.errorLine = index+1
                val tab1 = firstEquationStr.split('=')
                val tab2 = line.split('=')
                if (tab2[0].contains("[()*×]".toRegex())) return hashMapOf(Answers.CORRECT to Answers.SIMPLIFY_LEFT)
                if (tab2[1].contains("[()*×]".toRegex())) return hashMapOf(Answers.CORRECT to Answers.SIMPLIFY_RIGHT)
                val a1 = UnknownsV2(tab1[0] + "-(" + tab1[1] + ')').getFactorOf("x")
                val a2 = UnknownsV2(tab2[0] + "-(" + tab2[1] + ')').getFactorOf("x")
                // Comparing x coefficients after moving all terms left detects an unchanged
                // equation, such as one not yet multiplied.
                if (a1 == a2) return hashMapOf(Answers.CORRECT to Answers.NOT_FINISH_YET)
            }
        }
        answers.errorLine = answers.size+1
        return hashMapOf(Answers.CORRECT to Answers.CORRECT)
    }

    private fun checkEquationV2(answer:String):Boolean {
        val equation = Equality(answer)
        // Computing the solution lazily lets the checks work without a supplied solution.
        if (!isSolved) solve()
        return equation.checkFor("x;y",result.first.toString() + ';' + result.second,Equality.DOUBLE)
    }


    companion object {
        const val COMPENSATION = 1
        const val ADDITION = 2

        /**
         * Picks the intended solution x=a, y=b first, then builds equations that hold at it, e.g.
         * a=1, b=2, c=3, a2=4 gives 3x+4y=11.
         */
        fun random(level:Int):String {
            // Levels 1 and 2 fix x at 1; other levels draw a from ±1 to ±30.
            val a = if (level in arrayListOf(1,2)) 1 else ((Math.random()*30+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            var b = ((Math.random()*30+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            val c = ((Math.random()*15+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            val a2 = ((Math.random()*20+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            val b2 = ((Math.random()*20+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            var c2 = ((Math.random()*20+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            // c2 is redrawn from a wider ±1..±50 range until it differs from both c and a2.
            while (c2 == c || c2 == a2) {
                c2 = ((Math.random()*50+1).toInt()*if (Math.random() < 0.5) -1 else 1)
            }
            val constantT1 = a*c + b*a2
            val r = Math.random()
            val equation = when {
                level == 1 -> when {
                    r < 0.3 -> "${c}x+${a2}y=$constantT1"
                    // Level 1 variants add the same constant to both sides of c*x+a2*y=constantT1,
                    // so they still hold at (a, b).
                    r < 0.6 -> "${c}x+$c2 = -${a2}y+${constantT1+c2}"
                    else -> " ${a2}y-$b2 = -${c}x+${constantT1-b2}"
                }
                level == 2 -> when {
                    r < 0.3 -> "${c}x+${a2}y=$constantT1"
                    r < 0.6 -> "${c}x+${a2}y+$b2 = ${constantT1+b2}"
                    else -> "${c}x=${-a2}y+$constantT1"
                }
                level in arrayListOf(3,4,5) -> when {
                    // The second equation's constant is b2*a+c2*b, so it also holds at (a, b).
                    r < 1 -> "${c}x+${a2}y=$constantT1 & ${b2}x+${c2}y=${b2*a+c2*b}"
                    else -> "${c}x+${a2}y=$constantT1 & ${c2}x+${b2}y=${(50*r).toInt()}"
                }
                else -> "${c}x+${a2}y=$constantT1"
            }
            // The returned text is the equation followed by ";a;b", carrying the expected
            // solution.
            return Unknowns.deleteOperator(Fraction.deleteSpaces(equation) + ';' + "$a;$b")
        }

    }
}
