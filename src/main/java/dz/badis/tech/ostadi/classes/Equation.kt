/*
 * Parses a relation of degree up to two, moves everything to the left so it compares with 0, and
 * reads its coefficients a, b and c. resolve picks a route. A product already compared with 0, or
 * one that analysisWithoutDelta factors into a product, is split into factors, each solved through
 * the discriminant. Otherwise the discriminant route runs directly, and both routes record
 * readable steps. The symbol is held as symIndex from -2 to 2, and Solve turns the sorted roots
 * into set or interval text. checkEquation grades an answer line against those roots.
 */
package dz.badis.tech.ostadi.classes

@Suppress("MemberVisibilityCanBePrivate", "unused")
class Equation() {
    var solve = Solve()
    var unknowns = Unknowns()
    val steps = Unknowns.Steps()
    /**
     * Lazy so it reads unknowns.orgExpression only after the constructor has replaced unknowns; an
     * eager initializer would read the default Unknowns() instead.
     */
    private val orgEquation by lazy {
        Unknowns.toRegUnknowns(unknowns.orgExpression)
    }
    /**
     * resolve and equals skip solving once this is true, and solveWithDelta writes fewer linear
     * steps then.
     */
    private var solved = false
    private var orgLeftSide = ""
    private var orgRightSide = ""
    /**
     * Index from symS: 0 for =, 1 for strict and 2 for inclusive inequalities, negative for the
     * less-than forms; negating it flips the direction.
     */
    private var symIndex = 0
    var isEquation: Boolean = true
        set(value) {
            // Kept in step with steps.isEquation so the step output follows this flag.
            steps.isEquation = value
            field = value
        }
    /**
     * a, b and c are the x², x and constant coefficients of left minus right, staying 0 when that
     * term is absent.
     */
    var a: Fraction = Fraction(0)
        private set
    var b: Fraction = Fraction(0)
        private set
    var c: Fraction = Fraction(0)
        private set

    /**
     * Builds the equation from text such as "2x+1>=x^2": the original sides are kept for the step
     * text, the symbol becomes symIndex, and the coefficients come from left minus right.
     */
    constructor(str: String) : this() {
        steps.add(str)
        regEquation.replace(str, "$1").also { org ->
            orgLeftSide = Unknowns.deleteOperator(org)
        }
        regEquation.replace(str, "$3").also { org ->
            orgRightSide = Fraction.deleteSpaces(org)
        }
        // Text with no accepted symbol does not match, so $2 yields the whole string, symS has no
        // entry and !! throws.
        regEquation.replace(str, "$2").also { org ->
            symIndex = symS[org]!!
        }
        // Move the right side to the left so the equation is compared with 0
        unknowns = if (orgRightSide != "0") {
            // CalcV2 simplifies "left-(right)"; its steps go into the new Unknowns so
            // solveWithDelta can replay them.
            val calc = CalcV2(regEquation.replace(str, "$1-($3)"), UnknownV2())
            Unknowns(calc.result.toString(), false).also { it.steps.addAll(calc.steps) }
        } else {
            Unknowns(orgLeftSide)
        }
        // Terms are read by position with the highest power first; for x^2-4 the second term has
        // power 0, so a = 1, c = -4 and b stays 0.
        if (unknowns.getMaxPower() == 2) {
            a = unknowns[0].factor
            if (unknowns.size == 2) {
                if (unknowns[1].power == 1) {
                    b = unknowns[1].factor
                } else {
                    c = unknowns[1].factor
                }
            } else if (unknowns.size != 1) {
                b = unknowns[1].factor
                c = unknowns[2].factor
            }
        } else if (unknowns.getMaxPower() == 1) {
            b = unknowns[0].factor
            if (unknowns.size == 2) {
                c = unknowns[1].factor
            }
        } else if (unknowns.getMaxPower() == 0) {
            c = unknowns[0].factor
        }
        // Inside apply these set the fields of steps, not of this Equation, so the isEquation
        // setter above does not run.
        steps.apply {
            isEquation = true
            symIndex = this@Equation.symIndex
        }
    }

    override fun toString(): String = "$unknowns ${symI.getValue(symIndex)} 0"

    /**
     * Solves once and caches the result in solve. Degree two goes through factors when the
     * original or the factored form reads as a product compared with 0, else through the
     * discriminant; lower degrees go straight to solveWithDelta. solveType records whether the
     * discriminant route ran, and the solution text is appended to steps.
     */
    fun resolve(): Solve {
        var withDelta = false
        if (!solved) {
            solve = if (unknowns.getMaxPower() > 1) {
                val factoredEquation = Unknowns.toRegUnknowns(unknowns.analysisWithoutDelta())
                // Regular form plus symbol and 0, such as a product of two factors compared with
                // 0, lets each factor be solved on its own.
                if ("$orgEquation${symI[symIndex]}0".matches(Unknowns.regNullMul)) {
                    solveWithoutDelta(orgEquation).organize()
                } else if ("$factoredEquation${symI[symIndex]}0".matches(Unknowns.regNullMul) && factoredEquation != "") {
                    for (step in unknowns.steps) {
                        steps.add(step)
                    }
                    solveWithoutDelta(factoredEquation).organize()
                } else {
                    withDelta = true
                    solveWithDelta().organize()
                }
            } else {
                withDelta = true
                // No organize here, since a linear or constant equation gives at most one root.
                solveWithDelta()
            }
        }
        solved = true
        solve.solveType = withDelta
        steps.add(solve.toString())

        return solve
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Equation) {
            // Each side not yet solved is resolved, which stores its solution, appends it to its
            // steps and marks it solved.
            if (!solved) resolve()
            if (!other.solved) other.resolve()
            solve == other.solve
        } else false
    }

    /**
     * Splits a product compared with 0 into its two factors, each built as its own Equation with
     * the same symbol and solved through the discriminant; a factor of degree 0 adds no root. Each
     * factor's steps follow a tab step. Roots arrive through addAll, so resolve calls organize on
     * the result. Text that is not such a product returns an empty Solve.
     */
    fun solveWithoutDelta(equation: String = unknowns.orgExpression): Solve {
        val solve = Solve()
        val eqCheck = "$equation${symI[symIndex]}0"
        if (eqCheck.matches(Unknowns.regNullMul)) {
            val eqOne = eqCheck.replace(Unknowns.regNullMul, "$1${symI[symIndex]}0")
            val eqOneS = Equation(eqOne)
            if (eqOneS.unknowns.getMaxPower() > 0) {
                solve.addAll(eqOneS.solveWithDelta())
                steps.add("\t")
                steps.addAll(eqOneS.steps)
            }
            val eqTwo = eqCheck.replace(Unknowns.regNullMul, "$2${symI[symIndex]}0")
            val eqTwoS = Equation(eqTwo)
            if (eqTwoS.unknowns.getMaxPower() > 0) {
                solve.addAll(eqTwoS.solveWithDelta())
                steps.add("\t")
                steps.addAll(eqTwoS.steps)
                solved = true
            }
        }
        return solve
    }

    /**
     * Solves through Δ = b² - 4ac when a is not 0, or as bx + c compared with 0 when only b is,
     * and records the working in steps. With a and b both 0 no root is added.
     */
    private fun solveWithDelta(): Solve {
        val solve = Solve().apply { symIndex = this@Equation.symIndex }
        unknowns.steps.forEach {
            steps.add(it)
        }
        if (a != Fraction(0)) {
            // Example x^2 - 5x + 6: delta = 25 - 24 = 1, giving the roots (5 - 1)/2 = 2 and (5 +
            // 1)/2 = 3.
            val delta = b.power(2.0) - a * c * 4
            solve.a = a
            if (delta >= 0) {
                val sqrt = Root(delta)
                // Δ = 0 adds only the double root; Solve.add keeps two roots in ascending order.
                if (delta > 0) {
                    solve.add((b.toRoot().unaryMinus() - sqrt) / (a * 2).toRoot())
                }
                solve.add((b.toRoot().unaryMinus() + sqrt) / (a * 2).toRoot())
                if (b != Fraction(0)) {
                    // The solve is ascending, so with a > 0 the plus root is the second one.
                    val plus = if (delta > 0 && a > 0) 1 else 0
                    steps.isEquation = true
                    steps.rightSide = "($b)^2 - 4*($a)*($c)"
                    steps.add("\n \u2206")
                    steps.rightSide = delta.toString()
                    steps.add("\u2206")
                    steps.rightSide = "[-($b)+\u221a($delta)]/[2*($a)]"
                    steps.add("\n x1")
                    steps.rightSide = solve[plus].toString()
                    steps.add("x1")
                    steps.rightSide = solve[plus].toDouble().toString()
                    steps.add("x1")
                    if (delta > 0) {
                        steps.rightSide = "[-($b)-\u221a($delta)]/[2*($a)]"
                        steps.add("\n x2")
                        steps.rightSide = solve[1 - plus].toString()
                        steps.add("x2")
                        steps.rightSide = solve[1 - plus].toDouble().toString()
                        steps.add("x2")
                        // Restores the step flag from this Equation once both roots are written.
                        steps.isEquation = isEquation
                    }
                } else {
                    // With b = 0 the working isolates x²: for 2x^2 - 8, -c = 8 and 8/2 simplifies
                    // to 4, so x1 = √(4) = 2 and x2 = -√(4) = -2.
                    steps.isEquation = true
                    steps.rightSide = c.unaryMinus().toString()
                    steps.add("$a x^2")
                    // Dividing by a negative a reverses an inequality, so the steps' symbol is
                    // negated.
                    if (a < 0) {
                        steps.symIndex = -steps.symIndex
                    }
                    steps.rightSide = "${c.unaryMinus()}/$a"
                    steps.add("x^2")
                    // The quotient is only computed when a and c are both whole numbers; otherwise
                    // the fraction text is shown as it is.
                    val next = if (a.den == 1L && c.den == 1L) {
                        c.unaryMinus().div(a).toString().also {
                            steps.rightSide = it
                            steps.add("x^2")
                        }
                    } else {
                        "${c.unaryMinus()}/$a"
                    }
                    steps.rightSide = "\u221a($next)"
                    steps.add("\n x1")
                    steps.rightSide = solve.last().toString()
                    steps.add("x1")
                    steps.rightSide = solve.last().toDouble().toString()
                    steps.add("x1")
                    // The negative square root bounds x from the other side, so its step uses the
                    // opposite symbol.
                    steps.symIndex = -steps.symIndex
                    steps.rightSide = "-\u221a($next)"
                    steps.add("\n x2")
                    steps.rightSide = solve.first().toString()
                    steps.add("x2")
                    steps.rightSide = solve.first().toDouble().toString()
                    steps.add("x2")
                    steps.isEquation = isEquation
                }
            } else {
                if (delta == Fraction(0)) {
                    solve.add(Roots(b.toRoot()).unaryMinus() / (a * 2).toRoot())
                }
            }
        } else if (b != Fraction(0)) {
            solve.add(Roots(c.unaryMinus().toRoot() / b.toRoot()))
            val calc = CalcV2(orgLeftSide, UnknownV2())
            val leftUnknowns = Unknowns(calc.result.toString(), false)
            leftUnknowns.steps.addAll(calc.steps)
            // A linear original left side replaces the earlier steps with its own simplification,
            // each paired with the original right side; with two terms and a nonzero right side,
            // one more step moves the second term across.
            if (leftUnknowns.getMaxPower() == 1) {
                steps.clear()
                steps.rightSide = orgRightSide
                steps.add(orgLeftSide)
                if (leftUnknowns.size == 2) {
                    steps.clear()
                    for (step in leftUnknowns.steps) {
                        steps.rightSide = orgRightSide
                        steps.add(step)
                    }
                    if (Fraction.deleteSpaces(orgRightSide) != "0") {
                        steps.rightSide = "$orgRightSide - ${leftUnknowns[1]}"
                        steps.add("${leftUnknowns[0]}")
                    }
                }
            }
            steps.rightSide = c.unaryMinus().toString()
            steps.add("${b}x")
            if (!solved) {
                steps.rightSide = c.unaryMinus().toString()
                steps.add("${b}x")
            }
            // Dividing by a negative b reverses an inequality, so the step symbol and the solution
            // symbol are both negated: -2x > 4 ends as x < -2.
            if (b < 0.0) {
                steps.symIndex = -symIndex
                solve.symIndex = -symIndex
            }
            if (!solved) {
                steps.rightSide = solve.last().toString()
                steps.add("x")
            }
        }
        solved = true
        return solve
    }

    /**
     * Checks [answerStr] against the solution of this equation, solving the equation first if needed.
     *
     * Returns 8 from the checks against the roots and when the power of the answer doesn't fit,
     * 32 when [last] is false, 16 when the left side of the answer has no accepted form,
     * otherwise the simplification or validation code of the answer.
     *
     * @param answerStr: the answer to check with the solve of the equation
     * @param afterEqual: the right side of the equation answer => (after equal symbol)
     * @param equalIndex: the index of the equation symbol
     * @param last: is it last parameter that allows get (valid case)
     */
    fun checkEquation(answerStr: String, afterEqual: String, equalIndex: Int, last: Boolean = true): Int {
        // The checks below compare against solve, so the equation is solved first.
        if (!this.solved) resolve()
        // The answer line is split at its symbol character and turned into left minus right, so
        // its degree can be compared with this equation's.
        val ansQues = answerStr.split(answerStr[equalIndex]).let {
            Unknowns("${it[0]}-(${it[1]})")
        }
        val ansEqu = Equality(answerStr)
        // Degree 0 means the answer line has no x left, which also falls through to the final
        // return 8.
        if (ansQues.getMaxPower() <= this.unknowns.getMaxPower() && ansQues.getMaxPower() != 0) {
            if (ansQues.getMaxPower() == this.unknowns.getMaxPower()) {
                // With no real root (a negative discriminant) there is no root to check the line at.
                if (this.solve.isNotEmpty() && !ansEqu.checkFor("x", this.solve[0][0].a.toString(), Equality.DOUBLE))
                    return 8
                // The second check moves the first root by symIndex/1000, such as +0.001 for > or
                // -0.002 for ≤, so an inequality's answer is also tested just beside the bound.
                if (this.solve.isNotEmpty() && !ansEqu.checkFor(
                        "x", (this.solve[0][0].a.toDouble() + (this.solve.symIndex / 1e3)).toString(), Equality.DOUBLE, false
                    ) ||
                    this.solve.size > 1 && !ansEqu.checkFor(
                        "x", this.solve[1][0].a.toString(), Equality.DOUBLE
                    )
                ) return 8
            } else if (this.solve.isEmpty()) {
                // A line of lower degree holds at no root when there is none.
                return 8
            } else if (!ansEqu.checkFor("x", this.solve[0][0].a.toString(), Equality.DOUBLE)) {
                // A line of lower degree (a factor, or one root) must hold at one of the roots.
                if (!ansEqu.checkFor(
                        "x", (this.solve[0][0].a.toDouble() + (this.solve.symIndex / 1e3)).toString(), Equality.DOUBLE, false
                    ) &&
                    (this.solve.size <= 1 || !ansEqu.checkFor(
                        "x", this.solve[1][0].a.toString(), Equality.DOUBLE
                    ))
                ) return 8
            }
            // A line that passed the root checks returns 32 with last false, before its form is
            // checked.
            if (!last) return 32
            val ansQuesSolve = answerStr.subSequence(0, equalIndex).toString()
            // The condition reduces to: the right side is "0", or the left side matches unknownReg
            // and has no '^'.
            if ((afterEqual == "0" || ansQuesSolve.matches(
                    Unknown.unknownReg.toRegex()
                )) &&
                (afterEqual == "0" || !ansQuesSolve.contains('^'))
            ) {
                // A solved form x = value is graded by whether the value is simplified.
                if (ansQuesSolve == "x")
                    return Fraction(afterEqual).checkSimplify(afterEqual)
                // After the factored route (solveType false), a left side of degree above one is
                // graded as a factorisation and a lower one gives 0. After the discriminant route
                // the published form is graded. Both codes are reduced modulo 8.
                return if (!this.solve.solveType) {
                    if (Unknowns(ansQuesSolve).getMaxPower() > 1)
                        ansQues.validateAnalysis(ansQuesSolve) % 8
                    else 0
                } else ansQues.validatePublish(ansQuesSolve) % 8
            }
            return 16
        }
        return 8
    }

    /**
     * Mixes the coefficients, symbol, solved flag, solution, terms, steps and isEquation, using
     * the multiplier 31.
     */
    override fun hashCode(): Int {
        var result = a.hashCode()
        result = 31 * result + b.hashCode()
        result = 31 * result + c.hashCode()
        result = 31 * result + symIndex
        result = 31 * result + solved.hashCode()
        result = 31 * result + solve.hashCode()
        result = 31 * result + unknowns.hashCode()
        result = 31 * result + steps.hashCode()
        result = 31 * result + isEquation.hashCode()
        return result
    }

    companion object {
        /**
         * Characters used in step and solution text: the delta sign, square root, infinity, union
         * and the sign joining x to its set.
         */
        const val delta = '\u2206'
        const val sqrt = '\u221a'
        const val inf = '\u221e'
        const val union = 'U'
        const val contain = '\u0404'
        /**
         * Value of Solve.solveType when the discriminant route was taken.
         */
        const val WITH_DELTA = true
        /**
         * Group 1 is the left side, group 2 one or two symbol characters and group 3 the right
         * side; neither side may contain a symbol character.
         */
        val regEquation = Regex("([^<>=\u2265\u2264]*)([=><\u2265\u2264]{1,2})([^<>=\u2265\u2264]*)")
        val symI = hashMapOf(
            -2 to "\u2264",
            -1 to "<",
            0 to "=",
            1 to ">",
            2 to "\u2265"
        )
        /**
         * Accepts the single-character inclusive signs and their two-character spellings; other
         * symbol text, such as "=<", has no entry.
         */
        private val symS = hashMapOf(
            "\u2264" to -2,
            "<=" to -2,
            "<" to -1,
            "=" to 0,
            ">" to 1,
            ">=" to 2,
            "\u2265" to 2
        )
    }

    /**
     * Holds the roots in ascending order, with the symbol index and leading coefficient a needed
     * to turn them into solution text.
     */
    class Solve : ArrayList<Roots>() {
        var symIndex = 0
        var a = Fraction(0)
        /**
         * Set by resolve: true when the discriminant route ran, false for the factored route.
         */
        var solveType = WITH_DELTA

        fun toDoubleAsArray(): ArrayList<Double> {
            val double = ArrayList<Double>()
            for (i in 0 until size) double.add(this[i].toDouble())
            return double
        }

        /**
         * Same set text as toString, but with each root written as a decimal.
         */
        fun toDouble(): String = toString(toDoubleAsArray())

        private fun toString(any: Any?): String {
            // The set lies between the roots when a and the symbol have opposite signs. x^2 - 4 <
            // 0 has a = 1 and symIndex -1, so it reads x in ] -2 ; 2 [, while > 0 gives the union
            // of the two outer rays.
            val sliced = a * (symIndex) < 0
            var answer = ""
            if (any is ArrayList<*>) {
                // One root gives a ray, or x = root for equality; two roots give an interval, a
                // union or a pair; none or more than two give "no results found".
                answer = when (size) {
                    1 -> when {
                        Math.abs(symIndex) == 2 -> "x $contain " +
                                if (symIndex > 0) "[ ${any[0]} ; +$inf [" else "] -$inf ; ${any[0]} ]"
                        Math.abs(symIndex) == 1 -> "x $contain " +
                                if (symIndex > 0) "] ${any[0]} ; +$inf [" else "] -$inf ; ${any[0]} ["
                        symIndex == 0 -> "x   ${symI.getValue(symIndex)} ${any[0]}"
                        else -> ""
                    }
                    2 -> when {
                        (Math.abs(symIndex) == 2 && sliced) -> "x $contain [ " + any[0] + " ; " + any[1] + " ]"
                        (Math.abs(symIndex) == 1 && sliced) -> "x $contain ] " + any[0] + " ; " + any[1] + " ["
                        (Math.abs(symIndex) == 2 && !sliced) -> "x $contain ] -$inf ; " + any[0] + " ] $union [ " + any[1] + " ; +$inf ["
                        (Math.abs(symIndex) == 1 && !sliced) -> "x $contain ] -$inf ; " + any[0] + " [ $union ] " + any[1] + " ; +$inf ["
                        (symIndex == 0) -> "x = { " + any[0] + " ; " + any[1] + " }"
                        else -> ""
                    }
                    else -> "no results found"
                }
            }
            return answer
        }

        override fun toString(): String = toString(this)

        /**
         * Plain list equality: roots compared in order, with symIndex and a left out.
         */
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        /**
         * Keeps a two-root solve ascending: with one root stored, a smaller new root goes in
         * front; otherwise the new root is appended.
         */
        override fun add(element: Roots): Boolean {
            return if (size == 1) {
                val x = this[0]
                if (element < this[0]) {
                    super.clear()
                    super.add(element) && super.add(x)
                } else
                    super.add(element)
            } else super.add(element)
        }

        /**
         * Sorts the roots ascending by swapping pairs, then rebuilds the list without repeats
         * found through contains. The copy goes back into this instance, so symIndex, a and
         * solveType stay. For example, [3, -1, 3] becomes [-1, 3].
         */
        fun organize(): Solve {
            var temp: Roots
            for (i in 0 until size - 1) {
                for (j in i + 1 until size) {
                    if (this[i] > this[j]) {
                        temp = this[i]
                        this[i] = this[j]
                        this[j] = temp
                    }
                }
            }

            // Drop repeated roots
            if (size != 0) {
                Solve().apply {
                    add(this@Solve[0])
                    for (i in this@Solve) {
                        if (!this.contains(i)) {
                            add(i)
                        }
                    }
                }.let {
                    clear()
                    addAll(it)
                }
            }
            return this
        }

        override fun hashCode(): Int {
            var result = super.hashCode()
            result = 31 * result + symIndex
            result = 31 * result + a.hashCode()
            return result
        }
    }
}
