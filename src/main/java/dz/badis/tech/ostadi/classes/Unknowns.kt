/*
 * Parses a polynomial in x from text, expands it into a list of terms, and tries to factor it,
 * recording each intermediate form as a text step. The string constructor normalizes the input
 * into a regular term form, checks parenthesis balance and calls publish. publish reduces
 * innermost brackets and binary operations one at a time, storing each partial value under a
 * generated id, then organize merges and sorts the terms by descending power. The arithmetic
 * operators combine term lists, and division by a multi-term list is polynomial long division.
 * analysis tries pattern-based factoring first and falls back to the roots of an Equation; the
 * companion holds the regexes, text normalizers, TeX conversion and exercise generators.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.abs

/**
 * The list itself holds the terms; the fields below hold the parsing state that publish, simpleOp
 * and the analysis methods share.
 */
class Unknowns: ArrayList<Unknown> {

    /**
     * Set only by organize(from = true), to the power of the last term after sorting, which is the
     * lowest power present; analysisWithoutDelta factors out x^minPower when it is above zero.
     */
    var minPower: Int = 0
        private set
    /**
     * Least common multiple of the coefficient denominators, written by organize(from = true) and
     * left at 0 until then.
     */
    var ppcmFactorDen: Int = 0
        private set
    /**
     * Maps ids made by findId to the value each sub-expression evaluated to; getNum resolves
     * operands through it and replaceID writes the values back into the steps.
     */
    private val results: HashMap<String, Unknowns> = hashMapOf()
    /**
     * The regex last chosen by isValid; simpleOp and getNum read its groups, so isValid has to run
     * on the same text first.
     */
    private var reg: Regex = mulReg
    /**
     * Working copy that getResult rewrites as each bracketed group is replaced by its id.
     */
    private var expression: String = ""
    val steps = Steps()
    /**
     * The input after toRegUnknowns, matched against regAnalyzer1 and regAnalyzer2 during
     * factoring.
     */
    var regExpression = ""
        private set
    var orgExpression = ""
        private set
    /**
     * Greatest common divisor of the coefficient numerators, set by organize(from = true); the
     * default 1 means no common factor is shown.
     */
    var pgcdFactorNom = 1
        private set
    /**
     * The setter copies the name into steps, so the lines that Steps prints carry the same label.
     */
    var name = "A"
        set(value) {
            steps.name = value
            field = value
        }
    /**
     * When false, no steps are recorded; the helper lists made during parsing and analysis pass
     * false when only their value is needed.
     */
    var withSteps = true
    constructor()
    constructor(unknown: Unknown){
        add(unknown)
    }
    /**
     * The order matters: expression is derived from the raw text, regExpression from expression,
     * the bracket balance is checked on the raw text, and only then is publish called.
     */
    constructor(str: String, withSteps: Boolean = true){
        this.withSteps = withSteps
        expression= deleteOperator(str)
        orgExpression = str
        regExpression = toRegUnknowns(expression)
        // A positive count means more '(' than ')'; for example, "(x+1" counts 1 and raises the
        // first message, while "x+1)" counts -1 and raises the second.
        if (parenthesesCount() != 0) if (parenthesesCount()>0) throw Exception("this expression missing ${abs(parenthesesCount())} close parentheses")
        else if (parenthesesCount()<0) throw Exception("this expression missing ${abs(parenthesesCount())} open parentheses")
        publish()
    }
    /**
     * Bracketed input goes through getResult and flat binary operations go straight to simpleOp. A
     * lone term is added as it is, and anything else is rejected. organize(from = true) then sorts
     * the result and fills in minPower and the gcd and lcm fields.
     */
    private fun publish(){
        if (withSteps) {
            steps.clear()
            steps.add(orgExpression)
        }
        expression = regExpression
        if (regParentheses.matches(expression)) getResult()
        else if (mulReg.matches(expression)||addReg.matches(expression)) simpleOp(expression)
        else if (unknown.toRegex().matches(expression))
            add(Unknown(orgExpression))
        else throw Exception("'$expression' is not a valid literal expression")
        // from = true also computes minPower, pgcdFactorNom and ppcmFactorDen from the final
        // terms.
        organize(from = true)
        if (withSteps) {
            // The final sorted form is added only when it differs from the last step, and
            // replaceID then swaps every id in the steps for its value.
            if (toString() != steps.last())steps.add(toString())
            steps.forEachIndexed { index, s -> steps[index] = replaceID(s) }
        }
    }
    /**
     * Solves "expr=0" through Equation and rebuilds the factors from its roots. When there are two
     * roots, a root with a single term becomes "(den x - nom)" from its a fraction, and any other
     * root becomes "[x-(decimal)]". When there is one root, its factor is squared.
     */
    private fun analysisWithDelta(): String {
        val equ = Equation("${toString()}=0")
        equ.isEquation = false
        val resolve = equ.resolve()
        if (withSteps){
            steps.clear()
            steps.addAll(equ.steps)
            // The step list is taken over from the equation solver, but its first line is replaced
            // with the user's text.
            steps[0] = orgExpression
        }
        return if (resolve.size == 2) {
            val x1 = if (resolve[0].size == 1) "(${resolve[0][0].a.den}x-${resolve[0][0].a.nom})" else "[x-(${resolve[0].toDouble()})]"
            val x2 = if (resolve[1].size == 1) "(${resolve[1][0].a.den}x-${resolve[1][0].a.nom})" else "[x-(${resolve[1].toDouble()})]"
            deleteOperator("$x2*$x1").also {
                if (withSteps) {
                    // The general line "(x - x1)(x - x2)" is shown only when the equation's b
                    // coefficient is nonzero.
                    if (equ.b != Fraction(0)) steps.add("(x - x1)(x - x2)")
                    steps.add("(x-${resolve[0]})(x-${resolve[1]})")
                    steps.add(it)
                }
            }
        } else {
            deleteOperator("(${resolve[0][0].a.den}x-${resolve[0][0].a.nom})^2").also { if (withSteps) steps.add(it) }
        }
    }
    /**
     * Pattern-based factoring is tried first; the root-based route is used only when it gives
     * "none" or the empty string.
     */
    fun analysis(): String{
        return if (analysisWithoutDelta() in listOf("none", "")) analysisWithDelta() else analysisWithoutDelta()
    }
    /**
     * Tries the following cases in order: degree below two, a difference of squares written by the
     * user, a common power of x, a sum next to a product, a binomial with b = 0 and ac < 0, and a
     * perfect square trinomial. Each case returns the last step it adds, and "" means no case
     * applied.
     */
    fun analysisWithoutDelta(): String{
        val str = Fraction.deleteSpaces(orgExpression)
        val equation = Equation("${toString()}=0")
        var a = equation.a
        var b = equation.b
        var c = equation.c
        // An empty list returns "", which sends analysis on to analysisWithDelta.
        if (size == 0) return ""
        // Because organize sorts by descending power, get(0) has the highest power, so this branch
        // covers constants and linear forms and shows only the gcd factor; for 4x + 6 it adds
        // "2(2x + 3)".
        if (get(0).power < 2) {
            // Comparing with the step before the last keeps repeated calls from appending the same
            // lines again.
            val stepBeforeLast = if (steps.size >= 2) steps[steps.size - 2] else ""
            if (stepBeforeLast != toString()){
                steps.add(toString())
                if (pgcdFactorNom > 1) steps.add("$pgcdFactorNom(${div(pgcdFactorNom)})")
            }
            return steps.last()
        } else if (str.matches(regSqDef)) {
            return analyseDifferenceOfSquares(str)
        } else if (minPower > 0) {
            val x = div(Unknown(pgcdFactorNom, minPower))
            x.analysis()
            x.steps.forEach{
                steps.add("${pgcdFactorNom}x^$minPower($it)")
            }
            return steps.last()
        } else if (regExpression.matches(regAnalyzer1)||regExpression.matches(regAnalyzer2)) {
            // The replacement moves the trailing terms ($5) next to the leading part ($1) and
            // places the sign before the product, so newDp has the form P ± Q*(R), with P in group
            // 1, the sign in group 2, and Q and R in groups 3 and 4.
            val substitute = regExpression.replace(regAnalyzer, "$1$5+$2$3*$4")
            val newDp = deleteOperator(substitute)
            val u1 = Unknowns(newDp.replace(regAnalyzer, "$1"), withSteps = false)
            val u2 = Unknowns(newDp.replace(regAnalyzer, "$3"), withSteps = false)
            val u3 = Unknowns(newDp.replace(regAnalyzer, "$4"), withSteps = false)
            val operator = newDp.replace(regAnalyzer, "$2")
            // uZero stands for "no common factor". A factor is chosen when dividing u1 by it
            // leaves uOne as the divisor, which means the division is exact.
            var commonFactor = uZero
            if (uOne == u1.div(u2)[1]) commonFactor = u2
            else if (uOne == u1.div(u3)[1]) commonFactor = u3

            // With no common factor and Q equal to R, the expression is u1 - Q², so a u1 that
            // factors as a square leads to a difference of two squares.
            if (commonFactor == uZero && u2 == u3 && operator == "-") {
                val a = u1.analysisWithoutDelta()
                if (a.endsWith("^2")) {
                    steps.clear()
                    u1.steps.forEach {
                        steps.add("$it-($u2)^2")
                    }
                    val b = u1.analysisWithoutDelta()
                    return analyseDifferenceOfSquares(Fraction.deleteSpaces("$b-($u2)^2"), false)
                }
            }
            // Since u1 = commonFactor·result1, P ± Q·R can be written as commonFactor·(result1 ±
            // otherTerm).
            if (commonFactor != uZero) {
                val result1 = u1.div(commonFactor)[0]
                val otherTerm = if (commonFactor == u2) u3 else u2
                steps.clear()
                steps.add(orgExpression)
                if (u1.analysisWithoutDelta() != "") {
                    if (!u1.orgExpression.matches(regMul)) {
                        if (u1.steps.size >= 2) steps.add("${u1.steps[u1.steps.size - 2]} $operator ($u2)($u3)")
                        if (u1.steps.size >= 1) steps.add("${u1.steps[u1.steps.size - 1]} $operator ($u2)($u3)")
                    }
                } else steps.add("($commonFactor)($result1) $operator ($u2)($u3)")

                // For a minus sign the other term is put in parentheses so that the sign applies
                // to all of its terms.
                val output =
                    if (operator == "-") "$result1 - ($otherTerm)" else "$result1 + $otherTerm"

                steps.add("($commonFactor)[$output]")
                when (operator) {
                    "-" -> {
                        // The subtraction is then rewritten as an addition of the negated terms,
                        // giving one more displayed step.
                        val new1 = "$result1 + ${otherTerm.unaryMinus()}"
                        steps.add("($commonFactor)($new1)")
                    }
                }

                // The bracket is parsed again, and when it also divides exactly by the common
                // factor with a whole leading coefficient, the factor appears twice; for example,
                // a bracket of 2x + 2 with factor x + 1 gives (2)(x + 1)^2.
                val new2 = Unknowns(output, withSteps)
                val lastSteps = new2.div(commonFactor)
                val lastArray =
                    if (lastSteps[1] == uOne && lastSteps[0][0].factor.den == 1L) {
                        steps.add("(${lastSteps[0]})($commonFactor)($commonFactor)")
                        "(${lastSteps[0]})($commonFactor)^2"
                    } else "($commonFactor)($new2)"
                steps.add(lastArray)
                return steps.last()
            }
            return steps.last()
        } else if (b == Fraction(0) && a.times(c) < 0) {
            steps.clear()
            // When c is negative, the x² term stays first. Otherwise the positive constant is
            // moved to the front, so both brackets start with a positive part.
            if (c < 0) {
                c = Fraction.abs(c)
                steps.add("${a}x^2 - $c")
                steps.add("(${Root(a)}x)^2 - ${Root(c)}^2")
                steps.add("(${Root(a)}x + ${Root(c)})(${Root(a)}x - ${Root(c)})")
            } else {
                steps.add("${a}x^2 + $c")
                a = Fraction.abs(a)
                steps.add("$c - ${a}x^2")
                steps.add("${Root(c)}^2 - (${Root(a)}x)^2")
                steps.add("(${Root(c)} + ${Root(a)}x)(${Root(c)} - ${Root(a)}x)")
            }
            return steps.last()
        } else if (b != Fraction(0) && a.times(c) > 0 && Root(a).times(Root(c)).toDouble() * 2 == abs(
                b.toDouble()
            )
        ) {
            steps.clear()
            var prefix = ""
            var suffix=""
            // When a and b have the same sign the result is a squared sum; if all three
            // coefficients are negative, -1 is factored out and they are written as positive
            // values.
            if (b.times(a) > 0) {
                if (a < 0) {
                    // All three values are negative here, so each one prints its own minus sign.
                    steps.add("$a" + "x^2 $b" + "x $c")
                    prefix = "(-1)*("
                    suffix=")"
                    a = Fraction.abs(a)
                    b = Fraction.abs(b)
                    c = Fraction.abs(c)
                    steps.add("(-1)*($a" + "x^2 + $b" + "x + $c)")
                }else{
                    steps.add("$a" + "x^2 + $b" + "x + $c")
                }
                val x1 = Root(a)
                val x2 = Root(c)
                steps.add("${prefix}($x1" + "x)^2 + " + "2*$x2*$x1" + "x + $x2^2$suffix")
                steps.add("${prefix}($x1" + "x + $x2)^2$suffix")
            }
            else if (b.times(a) < 0) {
                if (a < 0) {
                    steps.add("$a" + "x^2 + $b" + "x $c")
                    prefix="-1*("
                    suffix=")"
                    a = Fraction.abs(a)
                    b = Fraction.abs(b)
                    c = Fraction.abs(c)
                    steps.add("-1*($a" + "x^2 - $b" + "x + $c)")
                }else {
                    steps.add("$a" + "x^2 $b" + "x + $c")
                }
                val x1 = Root(a)
                val x2 = Root(c)
                steps.add(prefix + "($x1" + "x)^2 - 2*$x2*$x1" + "x + $x2^2$suffix")
                steps.add("$prefix($x1" + "x - $x2)^2$suffix")

            }
            return steps.last()
        }
        // No pattern matched; analysis falls back to the roots.
        return ""
    }
    /**
     * Splits A^2-B^2 into its two bases with regSqDef and parses each one. It writes (A+B)(A-B)
     * and then the computed sums; for "(x+1)^2-4^2" it ends with "(x + 5)(x - 3)". clearSteps =
     * false lets a caller keep the steps it has already written.
     */
    private fun analyseDifferenceOfSquares(str: String, clearSteps: Boolean = true): String {
        val U1 = Unknowns(str.replace(regSqDef, "$1"), withSteps)
        val U2 = Unknowns(str.replace(regSqDef, "$2"), withSteps)
        if (clearSteps){
            steps.clear()
            steps.add(str)
        }
        steps.add("($U1+$U2)($U1-($U2))")
        steps.add(deleteOperator("($U1+$U2)($U1+${U2.unaryMinus()})"))
        steps.add("(${U1.plus(U2)})(${U1.minus(U2)})")
        return steps.last()
    }
    /**
     * Copies this list, then adds each incoming term into the first term of the same power or
     * appends it. The result is not sorted, and zero coefficients stay until organize, so (x + 1)
     * + (3 - x) gives a 0x term followed by 4.
     */
    operator fun plus(a: Any): Unknowns {
        val temp = Unknowns()
        temp.addAll(this)
        if (a is Unknown) {
            var isIn = false
            temp.forEachIndexed { index, unknown ->
                if (!isIn && unknown.power == a.power){
                    temp[index] = Unknown((unknown.factor + a.factor), a.power)
                    isIn = true
                    // return@forEachIndexed only ends the current lambda call; the isIn flag is
                    // what keeps later terms of the same power from being merged as well.
                    return@forEachIndexed
                }
            }
            if (!isIn) temp.add(a)
        } else if (a is Unknowns) {
            a.forEach { unknown ->
                var isIn = false
                temp.forEachIndexed { index, old ->
                    if (!isIn && unknown.power == old.power) {
                        temp[index] = Unknown((old.factor + unknown.factor), unknown.power)
                        isIn = true
                        return@forEachIndexed
                    }
                }
                if (!isIn) temp.add(unknown)
            }
        }
        return temp
    }
    /**
     * Multiplies every term of this list by every term of the argument without combining like
     * terms, so (x + 1)(x - 1) gives four terms; an argument of any other type leaves nums empty
     * and the result empty.
     */
    operator fun times(a: Any): Unknowns {
        val result = Unknowns()
        var nums = Unknowns()
        when (a) {
            is Unknowns -> nums = a
            is Unknown -> nums = Unknowns(a)
            is Int -> nums = Unknowns(Unknown(a.toDouble()))
            is Double -> nums = Unknowns(Unknown(a))
            is Fraction -> nums = Unknowns(Unknown(a))
        }
        this.forEach { unknown ->
            nums.forEach {
                result.add(unknown * it)
            }
        }
        return result
    }
    /**
     * Negates the list by multiplying it by the constant term -1.
     */
    operator fun unaryMinus(): Unknowns {
        return Unknowns(Unknown(-1.0)) * this
    }
    operator fun minus(a: Unknowns): Unknowns {
        return plus(a.unaryMinus())
    }
    /**
     * Multiplies by the reciprocal of the argument. A list argument must have one term, and other
     * types give an empty list. Arguments whose static type is Unknowns resolve to the more
     * specific overload below, which returns UnknownsDiv.
     */
    operator fun div(a: Any): Unknowns {
        val listU = Unknowns()
        listU.addAll(this)
        val result: Unknowns = when(a){
            is Int -> listU * (Fraction(1 , a.toLong()))
            is Double -> listU * (1/a)
            is Unknown -> listU * a.inv()
            is Unknowns -> {
                if (a.size == 1) {
                    listU * a[0].inv()
                } else {
                    throw Exception("not Allowed here")
                }
            }
            else -> {
                Unknowns()
            }
        }
        return result
    }
    /**
     * Long division, returning [quotient, uOne] when exact and [dividend, divisor] otherwise; for
     * (x² - 1)/(x - 1), the first pass gives x and leaves x - 1, and the second gives 1 and leaves
     * 0, so the result is [x + 1, 1].
     */
    operator fun div(u1: Unknowns): UnknownsDiv {
        val results = UnknownsDiv()
        if (u1.size > 1 ) {
            val u2 = Unknowns()
            val step2 = Unknowns()
            u2.clear()
            u2.addAll(this)
            // Dividend and divisor are stored first so that a division with a remainder keeps the
            // fraction form.
            results.add(this)
            results.add(u1)
            var index = 0
            // The loop runs while the remainder's top power is at least the divisor's; the break
            // on an empty remainder keeps getMaxPowerPosition from returning -1 here.
            while (u2[u2.getMaxPowerPosition()].power >= u1[u1.getMaxPowerPosition()].power) {
                val newStep2 = u2[u2.getMaxPowerPosition()].div(u1[u1.getMaxPowerPosition()])
                step2.add(newStep2)
                // index counts the quotient terms added so far, so step2[index] is the term just
                // found.
                val u3 = u2.minus(u1 * step2[index])
                // organize drops terms whose coefficients cancel to zero, which is how an exact
                // division ends with an empty u2.
                u3.organize()
                u2.clear()
                u2.addAll(u3)
                if (u2.size == 0)
                    break
                index++
            }
            if (u2.size == 0){
                results[0] = step2
                results[1] = uOne
            }
        } else div(u1[0]).let { quotient ->
            // A single term divides exactly when no negative power is left, e.g. (x^2 + 2x)/x.
            if (quotient.any { it.power < 0 }) results.addAll(listOf(this, u1))
            else results.addAll(listOf(quotient, uOne))
        }
        return results
    }
    /**
     * Both lists are organized in place before the comparison, so calling equals also reorders and
     * merges their terms. A single Unknown is equal to a list that holds just that term.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Unknowns) {
            organize()
            other.organize()
            if (size != other.size) return false
            forEachIndexed { index, unknown -> if (unknown != other[index]) return false }
        } else if (other !is Unknown || size != 1 || get(0) != other) return false
        return true
    }
    /**
     * Mixes the list's own hash with the steps, results, expression and reg, and with the
     * companion's unknown pattern and regexes.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + steps.hashCode()
        result = 31 * result + results.hashCode()
        result = 31 * result + expression.hashCode()
        result = 31 * result + unknown.hashCode()
        result = 31 * result + mulReg.hashCode()
        result = 31 * result + addReg.hashCode()
        result = 31 * result + reg.hashCode()
        return result
    }
    /**
     * Repeatedly takes the highest-power term, merges it into the previous result term when the
     * powers match, and removes it from this list until the list is empty; [1, x, 2x] becomes [3x,
     * 1]. Terms with power zero or below come in list order, because getMaxPowerPosition moves
     * past index 0 only for positive powers.
     */
    private fun organize(from: Boolean = false): Unknowns {
        val result = Unknowns()
        var indexOfMax = getMaxPowerPosition()
        val nums = ArrayList<Long>()
        val dens = ArrayList<Long>()
        while (indexOfMax != -1){
            // Zero terms are skipped, but the removal below still takes them out of the list.
            if (get(indexOfMax).factor != Fraction(0)) {
                if (result.isNotEmpty()) {
                    if (get(indexOfMax).power == result.last().power) {
                        // This changes the factor of the term object itself, which is the same
                        // object held by this list and by any list it was copied into.
                        result.last().factor += get(indexOfMax).factor
                        if (result.last().factor == Fraction(0))
                            result.removeAt(result.size - 1)
                    } else result.add(get(indexOfMax))
                } else result.add(get(indexOfMax))
                // Numerators and denominators are collected from every nonzero term, before any
                // merging with an earlier term.
                if (from) {
                    nums.add(get(indexOfMax).factor.nom)
                    dens.add(get(indexOfMax).factor.den)
                }
            }
            remove(get(indexOfMax))
            indexOfMax = getMaxPowerPosition()
        }
        // After the descending sort the last term has the lowest power.
        if (from && result.size > 0 && nums.size > 0 && dens.size > 0) {
            minPower = result.last().power
            pgcdFactorNom = Fraction.pgcd(nums).toInt()
            ppcmFactorDen = Fraction.ppcm(dens).toInt()
        }
        clear()
        addAll(result)
        return this
    }
    /**
     * Takes one operation at a time: it resolves both operands through getNum, computes the value,
     * stores it under a new id and puts the id in place of the operation. Ids have the shape of a
     * term, so mulReg and addReg accept them as operands; "+2.0x^0+3.0x^1*4.0x^0" first becomes
     * "+2.0x^0+0.00x^00" and then a single sum.
     */
    private fun simpleOp(opt1: String): Unknowns {
        var x: Unknowns = uZero
        var xId: String
        var isFound = false
        var tempStr = deleteOperator("+$opt1")
        while (tempStr.isValid()) {
            xId = findId()
            // Folds the sign pairs, such as "+-", that substituting an id can produce.
            tempStr = deleteOperator(tempStr)
            val regOpt = reg.replaceFirst(tempStr,"$3")
            val num1 = getNum("$2", tempStr)!!
            val num2 = getNum("$4", tempStr)!!
            // A quotient that is not exact has no polynomial form, so it is refused.
            if (regOpt in "/÷") x = (num1 / num2).let { if (it[1] == uOne) it[0] else throw Exception("'$orgExpression' does not divide exactly") }
            else if (regOpt in "*×"){
                val result = num1 * num2
                // The product is first shown in parentheses within its surrounding text, before it
                // is simplified.
                if (withSteps) steps.add(reg.replaceFirst(tempStr, "$1($result)$5"))
                // Parsing the product's text again through the constructor gives an organized
                // list, with like terms merged and sorted.
                x = Unknowns(result.toString(), withSteps)
                val temp = reg.replaceFirst(tempStr, "$1($x)$5")
                if (withSteps && steps.last() != temp) steps.add(temp)
            }
            else if (regOpt == "+") x=(num1 + num2)
            else if (regOpt == "-"){
                x=(num1 - num2)
                // For a subtrahend with several terms, a step rewrites a - b as a + (-b).
                if (num2.size > 1 && withSteps) steps.add(reg.replaceFirst(tempStr, "$1$num1 + ${num2.unaryMinus()}$5"))
            }
            results[xId] = x
            tempStr =  reg.replace(tempStr, "$1$xId$5")
            isFound = true
        }
        // If no operation ran, opt1 may be a bare id, left when getResult reduced a whole bracket,
        // or "-id", whose first character is dropped and whose value is negated.
        clear()
        if (isFound) this.addAll(x)
        else if (results.containsKey(opt1)) this.addAll(results[opt1]!!)
        else results[opt1.substring(1, opt1.length)]?.let { this.addAll(it.unaryMinus()) }
        return x
    }
    /**
     * Reads an operand group. It moves a sign taken from group 1 in front when that group is
     * exactly "-", and returns the stored value for an id (negated if signed) or else parses the
     * group text as one term.
     */
    private fun getNum(numID: String, regOpt : String): Unknowns?{
        var num = reg.replaceFirst(regOpt, numID)
        if (reg.replaceFirst(regOpt, "$1") == "-") num = "-$num"
        var isNegative = false
        if (num.startsWith("-", true)) {
            num = num.subSequence(1, num.length).toString()
            isNegative = true
        } else if (num.startsWith("+", true)) num = num.subSequence(1, num.length).toString()
        return if (results.containsKey(num) && !isNegative) results[num]
        else if (results.containsKey(num) && isNegative) results[num]!!.unaryMinus()
        else Unknowns(Unknown(reg.replaceFirst(regOpt, numID)))
    }
    /**
     * Works from the innermost brackets outward: the first parenthesis-free pair before any ')' is
     * evaluated and replaced by a new id until none remain, and the flat remainder goes to
     * simpleOp. Every simpleOp call replaces the list contents, so the last call decides the final
     * terms.
     */
    private fun getResult(): String{
        val newReg = "(.*)\\(([^()]+)\\)(.*)".toRegex()
        while (newReg.matches(expression)){
            val exData = findId()
            val exp2 = "[^)]*\\(([^()]+)\\).*".toRegex().replaceFirst(expression, "$1")
            results[exData] = if (exp2.isValid()) simpleOp(exp2) else Unknowns(Unknown(exp2))
            expression = "\\(([^()]+)\\)".toRegex().replaceFirst(expression, exData)
        }
        if (expression == "error") return expression
        return simpleOp(expression).toString()
    }
    /**
     * Puts the values back in place of the ids. The '^' in each id is escaped, a value preceded by
     * '-' becomes "+ " and the negated value, and a value at the start or after +, * or / is
     * inserted as it is. The '*' and '/' rule runs first so that factors keep their parentheses.
     */
    private fun replaceID(str1: String): String{
        var str = str1
        results.forEach { (k, u) ->
            if (str.contains(k)) {
                // Next to '*' or '/' the value keeps its parentheses, e.g. '(5x - 9) * (6x + 5)'.
                str = "(?<=[*/]\\s?)${k.replace("^", "\\^")}|${k.replace("^", "\\^")}(?=\\s?[*/])".toRegex().replace(str, "($u)")
                str = "-\\s*${k.replace("^", "\\^")}".toRegex().replace(
                    str,
                    "+ ${u.unaryMinus()}"
                )
                str = "(^|[+*/]\\s*)${k.replace("^", "\\^")}".toRegex()
                    .replace(str, "$1$u")
            }
        }
        return str
    }
    /**
     * Returns "0.00x^00", or the same with more zeros before x (such as "0.000x^00"), until the
     * key is not yet used in results.
     */
    private fun findId(): String{
        var id = "0.00"
        while (results.containsKey("$id"+"x^00")) id += "0"
        return "$id"+"x^00"
    }
    /**
     * As a side effect it sets reg. mulReg is tried before addReg, so products and quotients are
     * worked out before sums.
     */
    private fun String.isValid(): Boolean{
        return when {
            mulReg.matches(this) -> {
                reg = mulReg
                true
            }
            addReg.matches(this) -> {
                reg = addReg
                true
            }
            else -> false
        }
    }
    private fun deleteSpaces(){
        expression = Fraction.deleteSpaces(expression)
    }
    private fun parenthesesCount() = parenthesesCount(orgExpression)
    /**
     * Returns the index of the first term with the largest positive power, 0 when no power is
     * above zero, and -1 for an empty list.
     */
    private fun getMaxPowerPosition(): Int{
        var max = 0
        var pos = -1
        if (size > 0) {
            pos = 0
            forEach {
                if (it.power > max) {
                    max = it.power
                    pos = indexOf(it)
                }
            }
        }
        return pos
    }
    /**
     * The -1 start makes an empty list report -1; otherwise it returns the highest power present.
     */
    fun getMaxPower(): Int{
        var max = -1
        if (size > 0) forEach {
            if (it.power > max) {
                max = it.power
            }
        }
        return max
    }
    /**
     * The result comes entirely from Answers.check, given this list and the job code.
     */
    fun check(answers: Answers, job: Int = Answers.PUBLISH): HashMap<Int, Int> {
        return answers.check(this, job)
    }
    /**
     * Returns a code. It returns 8 when the answer differs in value from this polynomial at some x
     * in 0..degree, and 1 when the text is not a product of terms and brackets or repeats a power
     * outside brackets. It returns 2 for a power repeated inside a bracket, 4 for x² or higher
     * left inside a bracket, and 32 otherwise.
     */
    fun validateAnalysis(str: String, last: Boolean = true): Int {
        val equality = Equality("${toString()} = $str")
        val startValue = 0
        val endValue = getMaxPower()
        if (endValue >=0) {
            for (i in startValue..endValue) {
                // Both sides are compared as doubles at x = 0, 1, …, degree, which gives degree +
                // 1 sample points.
                if (!equality.checkFor("x", i.toString(), Equality.DOUBLE)){
                    return 8
                }
            }
        }
        val str = toRegUnknowns(str)
        if (last) {
            // The first factor is a term (optionally followed by one more signed term) or a
            // bracketed sum, and zero or more factors of either kind follow it, each with an
            // optional '*'.
            val unknownRegex = "(-?(?:\\d+[./]\\d+x\\^[+\\-]?\\d+)(?:[+\\-](?:\\d+[./]\\d+x\\^[+\\-]?\\d+))?|\\(-?(?:\\d+[./]\\d+x\\^[+\\-]?\\d+)(?:[+\\-](?:\\d+[./]\\d+x\\^[+\\-]?\\d+))*\\))((?:\\*?(?:\\d+[./]\\d+x\\^[+\\-]?\\d+)|\\*?\\(-?(?:\\d+[./]\\d+x\\^[+\\-]?\\d+)(?:[+\\-](?:\\d+[./]\\d+x\\^[+\\-]?\\d+))*\\))*)".toRegex()
            if (!str.matches(unknownRegex)) return 1
            val end = getMaxPower()
            if (end >= 0) {
                for (i in 0..end) {
                    if ("(.*)(x\\^$i\\D?)(.*|$)".toRegex().matches(str)) {
                        var count = 0
                        var parenthesesCount = 0
                        str.forEachIndexed { index, c ->
                            if (c == '^' && str[index + 1] == i.toString()[0]) {
                                count++
                                if (count == 2) return if (parenthesesCount > 0) 2 else 1
                            }
                            if (c == '(' || c == ')') {
                                if (c == '(') parenthesesCount++
                                else parenthesesCount--
                                count = 0
                            }
                        }
                        if (i >= 2)
                            // The first power of 2 or more found ends the check: 4 when it sits
                            // inside a bracket, 1 when it does not.
                            return if ("(.*\\(.*)(x\\^$i\\D?.*)(\\).*|\\)${'$'})".toRegex().matches(str)) 4 else 1
                    }
                    if (i == end) break
                }
            }
        }
        return 32
    }
    /**
     * Uses the same value check as validateAnalysis (code 8). When last is true it returns 1 for
     * text that is not a plain run of terms, 2 as soon as a power occurs twice, and 32 otherwise;
     * when last is false it returns 0.
     */
    fun validatePublish(str: String, last: Boolean = true): Int {
        val equality = Equality("${toString()} = $str")
        val startValue = 0
        val endValue = getMaxPower()
        if (endValue >=0) {
            for (i in startValue..endValue) {
                if (!equality.checkFor("x", i.toString(), Equality.DOUBLE)){
                    return 8
                }
            }
        }
        if (last) {
            // the answer must be a sum of terms, each power of x appearing at most once
            var output = 32
            var str = toRegUnknowns(str)
            if (!str.matches("$unknown+".toRegex())) output = 1
            val end = getMaxPower()
            if (end >= 0) {
                for (i in 0..end) {
                    if ("(.*)(x\\^$i\\D?)(.*|$)".toRegex().matches(str)){
                        // Only the first occurrence is removed, so a second match means the power
                        // was repeated.
                        str = "(x\\^$i)".toRegex().replaceFirst(str, "")
                        if ("(.*)(x\\^$i\\D?)(.*|$)".toRegex().matches(str)) return 2
                    }
                    if (i == end) break
                }
            }
            return output
        }
        return 0
    }
    /**
     * The first term is printed as it is, and each later negative term is printed as " - "
     * followed by its negation, so the sign appears only once; an empty list prints "0".
     */
    override fun toString(): String{
        var str = if (size != 0) get(0).toString() else "0"
        for (i in 1 until size) str += if (get(i).factor > 0 ) " + ${get(i)}" else " - ${get(i).unaryMinus()}"
        return str
    }
    fun toTex(): String{
        var str = if (size != 0) get(0).toTex() else "0"
        for (i in 1 until size) str += if (get(i).factor > 0) " + ${get(i).toTex()}" else " - ${get(i).unaryMinus().toTex()}"
        return str
    }
    /**
     * Replaces x with the given root value in the text form: a digit followed by x becomes
     * digit*(value), and any other x becomes (value). A constant polynomial uses its first term's
     * factor directly.
     */
    fun forX(x: Roots): Roots {
        val str = "(\\d)x".toRegex().replace(toString(), "$1*($x)")
        return if (getMaxPower() == 0) Roots(get(0).factor.toRoot())
        else Roots(str.replace("x", "($x)"))
    }
    /**
     * Holds the step lines and drops a new line that, with spaces ignored, equals the last one. In
     * equation mode it appends the relation and the right side to lines that lack one.
     */
    class Steps() : ArrayList<String>() {
        var isEquation = false
        var symIndex = 0
        var name = "A"
        var rightSide = "0"
        override fun add(element: String): Boolean {
            val right = if (isEquation) { if ("[=<>≥≤\u0404]".toRegex().containsMatchIn(element)) "" else " ${Equation.symI[symIndex]} $rightSide" }else ""
            val last = if (size == 1) get(0) else if (size > 1) last() else ""
            val new = deleteOperator(element+right)
            // A line is dropped when either its cleaned form or its raw form matches the last
            // line, and add then returns false; a tab is stored unchanged, as a separator.
            return if (!(Fraction.deleteSpaces(new).contentEquals(Fraction.deleteSpaces(last))
                        || Fraction.deleteSpaces(element).contentEquals(Fraction.deleteSpaces(last)))) {
                if (element == "\t")
                    super.add(element)
                else super.add(new)
            } else false
        }
        /**
         * Calls with a single argument resolve to the override above, because it uses no default
         * value. This overload is reached only when deleteNeedless is passed, and false keeps the
         * text as written.
         */
        fun add(element: String, deleteNeedless: Boolean = true): Boolean {
            val right = if (isEquation) { if ("[=<>≥≤\u0404]".toRegex().containsMatchIn(element)) "" else " ${Equation.symI[symIndex]} $rightSide" }else ""
            val last = if (size == 1) get(0) else if (size > 1) last() else ""
            val new = if (deleteNeedless) deleteOperator(element+right) else element+right
            return if (!(Fraction.deleteSpaces(new).contentEquals(Fraction.deleteSpaces(last))
                        || Fraction.deleteSpaces(element).contentEquals(Fraction.deleteSpaces(last)))) {
                if (element == "\t")
                    super.add(element)
                else super.add(new)
            } else false
        }
        override fun toString(): String {
            var str = ""
            forEach {
                // Lines that already contain a relation are printed without the "name =" prefix.
                str += "${if ("[=<>≥≤]".toRegex().containsMatchIn(it)) "" else "$name ="} $it\n"
            }
            return str
        }
        /**
         * Converts every step to TeX.
         */
        fun toTex(): Tex{
            // Each line is converted with the companion's Unknowns.toTex.
            var str = Tex(isEquation, name)
            forEach { str.add(Unknowns.toTex(it)) }
            return str
        }
        /**
         * Measures lengths with spaces removed and never returns less than 1.
         */
        fun maxLineLength(): Int{
            var len = 1
            forEach { if (Fraction.deleteSpaces(it).length > len) len = Fraction.deleteSpaces(it).length }
            return len
        }
        /**
         * Renders an aligned environment: each line ends with \\ and, outside equation mode,
         * starts with "name = &".
         */
        class Tex(private val isEquation: Boolean, private val name: String): ArrayList<String>(){
            override fun toString(): String {
                val name = if (isEquation) "" else "$name = & "
                var str = """\begin{aligned}
"""
                forEach { str += """ $name$it \\ 
"""}
                str += """\end{aligned}"""
                return str
            }
        }
        companion object {
            /**
             * Tidies a step for display. Among other rewrites it unwraps a redundant outer
             * bracket, drops a leading '+', writes ")(" for ")*(", and removes ".0", "1x", "^1"
             * and "x^0" after a digit. It then folds sign pairs and spaces out the operators;
             * "1.0x^2+-3.0x^1" becomes "x^2 - 3x".
             */
            fun deleteOperator(str1 : String): String{
                var str = str1
                str = "^\\(([^()]+)\\)([+\\-=]|$)".toRegex().replace(str, "$1$2")
                str = "\\(\\+?\\(([^()]*)\\)\\)".toRegex().replace(str, "($1)")
                str = "\\(-\\(([^()]*)\\)\\)".toRegex().replace(str, "-($1)")
                str = "^\\+".toRegex().replace(str, "")
                str = "\\)\\*\\(".toRegex().replace(str, ")(")
                str = "(\\d+)\\.0(\\D|$)".toRegex().replace(str, "$1$2")
                str = "(^|\\D)1x".toRegex().replace(str, "$1x")
                str = "x\\^1(\\D|$)".toRegex().replace(str, "x$1")
                str = "(\\d)x\\^0($|\\D)".toRegex().replace(str, "$1$2")
                str = "(^|\\+)\\(([^()]+)\\)([+\\-])".toRegex().replace(str, "$1$2$3")
                str = "(-\\s*-)|(\\+\\s*\\+)".toRegex().replace(str, "+")
                str = "(\\+\\s*-)|(-\\s*\\+)".toRegex().replace(str, "-")
                // A remaining x^0 after a non-digit stands alone, so it is replaced by " 1".
                str = "(\\D)x\\^0($|\\D)".toRegex().replace(str, "$1 1$2")
                str = "(\\S)([+\\-*/=])(\\S)".toRegex().replace(str, "$1 $2 $3")
                return str
            }
        }
    }
    /**
     * Holds [quotient, divisor]. It prints only the quotient when the divisor prints as "1" and
     * "(a)/(b)" otherwise, so it needs both entries.
     */
    class UnknownsDiv: ArrayList<Unknowns>(){
        override fun toString(): String {
            return if (get(1).toString() == "1") get(0).toString() else "(${get(0)})/(${get(1)})"
        }
    }
    companion object{
        /**
         * One normalized term: an optional sign, digits, an optional '.', '/' or '÷' with digits,
         * then x^ and a signed exponent.
         */
        const val unknown = "(?:[+\\-]?\\d+[./÷]?\\d*x\\^[+\\-]?\\d+)"
        /**
         * These shared constants are compared with ==, and equals organizes them in place as well.
         */
        val uZero = Unknowns(Unknown(0,0))
        val uOne = Unknowns(Unknown(1,0))
        /**
         * Matches A^2-B^2, where each base is either a bracket or a bare term such as 2x or 3;
         * analyseDifferenceOfSquares uses it on text with spaces removed.
         */
        val regSqDef = Regex("(\\((?:[+\\-]?\\d*(?:[./÷]\\d+)?)(?:x\\^?)?(?:[+\\-]?\\d*)+\\)|(?:[+\\-]?\\d*(?:[./÷]\\d+)?)(?:x\\^?)?(?:[+\\-]?\\d*))\\^2-(\\((?:[+\\-]?\\d*(?:[./÷]\\d+)?)(?:x\\^?)?(?:[+\\-]?\\d*)+\\)|(?:[+\\-]?\\d*(?:[./÷]\\d+)?)(?:x\\^?)?(?:[+\\-]?\\d*))\\^2")
        /**
         * Groups: 1 is the leading part, 2 the sign, 3 a term or bracket, 4 a bracketed factor and
         * 5 the trailing terms. The 1 and 2 variants require a nonempty leading or trailing part.
         */
        val regAnalyzer = Regex("(.*)([+\\-])(\\($unknown+\\)|$unknown)\\*?(\\($unknown+\\))($unknown*)")
        val regAnalyzer1 = Regex("(.+)([+\\-])(\\($unknown+\\)|$unknown)\\*?(\\($unknown+\\))($unknown*)")
        val regAnalyzer2 = Regex("(.*)([+\\-])(\\($unknown+\\)|$unknown)\\*?(\\($unknown+\\))($unknown+)")
        /**
         * Matches a product of a term or bracket with a bracket, or a bracket squared.
         */
        val regMul = Regex("(?:(?:\\($unknown+\\)|$unknown)\\*?\\($unknown+\\))|(?:\\($unknown+\\)\\^2)")
        val regNullMul = Regex("($unknown?|\\($unknown*\\))\\*($unknown?|\\($unknown*\\))=0")
        /**
         * Matches whenever any pair of parentheses contains no other parentheses.
         */
        val regParentheses = Regex("(.*)\\(([^()]+)\\)(.*)")
        /**
         * Operands must be normalized terms with '.', '/' or '÷' inside the coefficient, as
         * toRegUnknowns produces (3 becomes 3.0x^0). Group 1 holds no '*', '×', '/' or '÷' and ends
         * at a sign, so the first product or quotient from the left is taken whole.
         */
        val mulReg = Regex("(^|[^*×/÷]*[+\\-])((?:[+\\-]?\\d+[./÷]\\d+x\\^[+\\-]?\\d+))([*×/÷])((?:[+\\-]?\\d+[./÷]\\d+x\\^[+\\-]?\\d+))(.*)")
        /**
         * The empty first group lines its groups up with mulReg's $1 to $5, so simpleOp and getNum
         * use the same templates. It takes the first two terms from the start.
         */
        val addReg = Regex("()((?:[+\\-]?\\d+[./÷]\\d+x\\^[+\\-]?\\d+))([+\\-])((?:[+\\-]?\\d+[./÷]\\d+x\\^[+\\-]?\\d+))(.*)")
        /**
         * Returns the number of '(' minus the number of ')'. It ignores order, so ")(" counts as
         * 0.
         */
        fun parenthesesCount(str : String): Int{
            var parenthesesCount = 0
            str.forEach {
                if (it == '(')
                    parenthesesCount++
                else if (it == ')')
                    parenthesesCount--
            }
            return parenthesesCount
        }
        /**
         * Picks n in 1..10 and a nonzero m in -10..-1 or 1..10 and returns [nx + m, nx - m]; with
         * n = 3 and m = 2 it gives 3x + 2 and 3x - 2.
         */
        private fun randomPair(): ArrayList<Unknowns>{
            val num = (Math.random() * 10).toInt() + 1
            val rUnknown = Unknown(num , 1)
            val rRes1 = Unknowns(rUnknown)
            val rRes2 = Unknowns(rUnknown)
            val span2 = if ((Math.random() * 2).toInt() == 1)
                ((Math.random() * 10).toInt() + 1)
            else -(Math.random() * 10).toInt() - 1
            val unknown2 = Unknown(span2 , 0)
            rRes1.add(unknown2)
            rRes2.add(unknown2.unaryMinus())
            return arrayListOf(rRes1, rRes2)
        }
        /**
         * Builds the text of an exercise for levels 1 to 24, and any other level gives "". Lower
         * levels are sums and products to expand, middle ones are forms to factor, and higher ones
         * are equations and relations built from two random pairs.
         */
        fun random(level: Int): String{
            val rand1 = randomPair()
            val rand2 = randomPair()
            val ops = if ((Math.random() * 2).toInt() == 1) " +" else " -"
            var select = 0
            do {
                // The result is -2, -1 or 1, and it picks the relation from Equation.symI.
                select = (Math.random() * 4).toInt() - 2
            }while (select == 0)
            val symbol = Equation.symI[select]
            var newQuestion = ""
            when (level) {
                1 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${rand1[0]} " +ops+ " ${rand2[1]}"
                    } else {
                        // This form shows the expanded products rather than the factors.
                        deleteOperator("${rand1[0] * rand2[1]}" +ops+(rand1[0] * rand1[1]).organize())
                    }
                }
                2 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${rand1[0]} " +ops+ " (${rand2[1]})"
                    } else {
                        "${(rand2[0] * rand1[1])}" +ops+ "(${(rand1[0] * rand1[1]).organize()})"
                    }
                }
                3 -> {
                    newQuestion = "${Unknown((Math.random() * 15).toInt() + 2 , (Math.random() * 4).toInt())}(${rand1[0]})"
                }
                4 -> {
                    newQuestion = "(${rand1[0]}) (${rand2[0]})"
                }
                5 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "(${rand1[0]})^2"
                    } else {
                        "(${rand1[0]})(${rand1[1]})"
                    }
                }
                6 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${(rand1[0] * rand1[0]).organize()}$ops" +
                                "(${rand1[0]}) (${rand2[0]})"
                    } else {
                        "${(rand1[0] * rand1[1]).organize()}$ops" +
                                "(${rand1[0]}) (${rand2[0]})"
                    }
                }
                7 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${(rand2[1] * ((Math.random() * 10).toInt() + 1)).toString()}"
                    } else {
                        val factor = (Math.random() * 10).toInt() + 1
                        "${(rand2[1] * factor)}" +
                                ops + "${(rand1[1] * factor)}"
                    }
                }
                8 -> {
                    newQuestion = "${(rand2[1] * Unknown((Math.random() * 10).toInt() + 2 , 1))}"
                }
                9 -> {
                    newQuestion = when ((Math.random() * 4).toInt()) {
                        1 -> "(${rand1[0]})^2 $ops (${rand1[0]})(${rand2[1]})"
                        2 -> "${((Math.random() * 10).toInt() + 1)}x(${rand1[0]}) $ops (${rand1[0]})(${rand2[1]})"
                        3 -> "${((Math.random() * 10).toInt() + 1)}(${rand1[0]}) $ops (${rand1[0]})(${rand2[1]})"
                        else -> "(${rand1[0]})(${rand1[1]}) $ops (${rand1[0]})(${rand2[1]})"
                    }
                }
                10 -> {
                    newQuestion = when ((Math.random() * 3).toInt()) {
                        1 -> (rand1[0]*rand1[0]).organize().toString()
                        2 -> "(${rand1[0]})^2 - (${rand2[0]})^2 "
                        else -> Unknowns("(${(rand1[0]*rand1[1]).organize()})", false).toString()
                    }
                }
                11 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${(rand1[0] * rand1[0]).organize()}$ops" +
                                "(${rand1[0]}) (${rand2[0]})"
                    } else {
                        "${(rand1[0] * rand1[1]).organize()}$ops" +
                                "(${rand1[0]}) (${rand2[0]})"
                    }
                }
                12 -> {
                    newQuestion = "${(rand1[0] * rand1[0]).organize()}-(${rand2[0]})^2"
                }
                13 -> {
                    newQuestion = "${rand1[0]} = 0"
                }
                14 -> {
                    newQuestion = "${rand1[0]} $ops (${rand2[1]}) = ${(Math.random() * 10).toInt()}"
                }
                15 -> {
                    newQuestion = "(${rand1[0]}) (${rand2[0]}) = 0"
                }
                16 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "${(rand1[0] * rand1[0]).organize()} = 0"
                    } else {
                        "${(rand1[0] * rand1[1]).organize()} = 0"
                    }
                }
                17 -> {
                    newQuestion = if ((Math.random() * 2).toInt() == 1) {
                        "(${rand1[0]}) (${randomPair()[0]})$ops(${rand1[0]}) (${rand2[0]}) = 0"
                    } else {
                        val span = Fraction(1)
                        val unknown = Unknown(span , 1)
                        "${rand1[0] * (unknown)} = ${rand2[1] * (unknown)}"
                    }
                }
                18 -> {
                    var newEq: Unknowns
                    if ((Math.random() * 2).toInt() == 1) {
                        newEq = (rand1[0] * rand1[0]).organize()
                        newEq = newEq + ((if (ops == " -") rand1[0].unaryMinus() else rand1[0]) * rand2[0])
                        newQuestion = "${((rand1[0] * rand1[0]).organize())}$ops(${rand1[0]}) (${rand2[0]})"
                    } else {
                        newEq = (rand1[0] * rand1[1]).organize()
                        newEq = newEq + ((if (ops == " -") rand1[0].unaryMinus() else rand1[0]) * rand2[0])
                        newQuestion = "${((rand1[0] * rand1[1]).organize())}$ops(${rand1[0]}) (${rand2[0]})"
                    }
                    // Equations whose leading power is 2 are set equal to 0, and the others to a
                    // random number below 30.
                    newQuestion = if (newEq[0].power == 2) {
                        "$newQuestion = 0"
                    } else {
                        newQuestion + " = " + (Math.random() * 30).toInt()
                    }
                }
                19 -> {
                    newQuestion = "x $ops ${((Math.random() * 10).toInt() + 9)} $symbol ${((Math.random() * 10).toInt())}"
                }
                20 -> {
                    newQuestion= "${if (ops.contains('-')) ops else ""}${((Math.random() * 10).toInt() + 9)}x  $symbol ${((Math.random() * 10).toInt())}"
                }
                21 -> {
                    newQuestion = "${rand1[0]*-1} $symbol ${((Math.random() * 10).toInt())}"
                }
                22 -> {
                    newQuestion = "${rand1[0]} $ops ${rand2[1]} $symbol ${((Math.random() * 10).toInt())}"
                }
                23 -> {
                    var newEq: Unknowns
                    if ((Math.random() * 2).toInt() == 1) {
                        newEq = (rand1[0] * rand1[0]).organize()
                        newEq = newEq + (if ((Math.random() * 2).toInt() == 1) rand1[0] * rand2[0] else rand1[0] * rand2[0] * -1)
                    } else {
                        newEq = (rand1[0] * rand1[1]).organize()
                        newEq = newEq + (if ((Math.random() * 2).toInt() == 1) rand1[0] * rand2[0] else rand1[0] * rand2[0] * -1)
                    }
                    newQuestion =if (newEq[0].power == 2) {
                        "$newEq $symbol ${newEq[0]}"
                    } else {
                        newEq.toString()+ " $symbol ${(Math.random() * 30).toInt()}"
                    }
                }
                24 -> {
                    val newEq: Unknowns = rand1[0] * (rand2[1])
                    newQuestion = if (newEq[0].power == 2) {
                        "(${rand1[0]})(${rand2[1]}) $symbol ${newEq[0]}"
                    } else {
                        "(${rand1[0]})(${rand2[1]}) $symbol ${(Math.random() * 30).toInt()}"
                    }
                }
            }
            return newQuestion
        }

        /**
         * Returns five linked strings: a sum, an expanded square or product, a product, the last
         * two joined by ops, and that join compared by a relation.
         */
        fun random(): ArrayList<String>{
            val rand1 = randomPair()
            val rand2 = randomPair()
            val ops = if ((Math.random() * 2).toInt() == 1) " +" else " -"
            val select = (Math.random() * 4).toInt() - 2
            val symbol = Equation.symI[select]
            val eqArray = arrayListOf<String>()
            eqArray.add ("${rand1[0]} $ops (${rand2[1]})")
            if ((Math.random() * 2).toInt() == 1) {
                eqArray.add (Unknowns("(${rand1[0]})^2", false).toString())
            } else {
                eqArray.add (Unknowns("(${rand1[0]})(${rand1[1]})", false).toString())
            }
            eqArray.add(" (${rand1[0]}) (${rand2[0]})")
            eqArray.add (eqArray[1]+ops+eqArray[2])
            // The join is parsed to find its leading term, which becomes the right side when its
            // power is 2.
            eqArray.add (if (Unknowns(eqArray[3], false)[0].power == 2) {
                "${eqArray[3]} $symbol ${Unknowns(eqArray[3], false)[0]}"
            } else {
                "${eqArray[3]} $symbol ${(Math.random() * 30).toInt()}"
            })
            return eqArray
        }
        /**
         * Rewrites text into explicit terms. A bare x gets a coefficient, a divisor after x moves
         * into the coefficient, and a squared bracket is written as a product. Integers get x^0,
         * an x without an exponent gets ^1, and integer coefficients become decimals; "3x+2" ends
         * as "3.0x^1+2.0x^0".
         */
        private fun String.toUnknowns(): String{
            var str = this
            str = str.replace(Regex("(^|[+\\-()*])(x)"), "$11$2")
            str = str.replace(Regex("(^|[+\\-()*/])(\\d*)(x\\^?\\d*)[/÷](\\d*)"), "$1$2/$4$3")
            str = str.replace(Regex("(\\([^()]+\\))\\^2"), "$1*$1")
            // Each pass tags the bare integers that are followed by neither x nor a fraction part,
            // and the loop repeats until none remain.
            while (str.matches(Regex("(^|.*[+\\-()*/÷])(\\d+)([^x./÷\\d].*|$)"))) {
                str = str.replace(Regex("(^|[+\\-()*/÷])(\\d+)([^x./÷\\d]|$)"), "$1$2x^0$3")
            }
            str = str.replace(Regex("^(x)([^^].*|$)"), "1.0$1^1$2")
            str = str.replace(Regex("(x)$"), "$1^1")
            while (str.matches(Regex("(.*)(x)([^^].*)"))) {
                str = str.replace(Regex("(.*)(x)([^^].*)"), "$1$2^1$3")
            }
            // Each pass rewrites one integer that stands before an operator, x or a bracket, as
            // its double form (2 becomes 2.0), and then checks again.
            while (str.matches(Regex("(^|.*[+\\-*()])(\\d+)([+\\-*x()])(.*)"))){
                val ex = str.replace(Regex("(^|.*[+\\-*()])(\\d+)([+\\-*x()])(.*)"), "$2").toDouble()
                str = str.replace(Regex("(^|.*[+\\-*()])(\\d+)([+\\-*x()])(.*)"), "$1$ex$3$4")
            }
            return str
        }
        /**
         * Makes multiplication explicit between x, brackets and digits, folds sign pairs, unwraps
         * brackets that hold only digits or √, and maps × and ÷ to * and /; "2(x+1)(x-1)" becomes
         * "2*(x+1)*(x-1)".
         */
        fun deleteOperator(str1 : String): String{
            var str = str1
            str = "([x)])\\s*([x(])".toRegex().replace(str, "$1*$2")
            str = "(--)|(\\+\\+)".toRegex().replace(str, "+")
            str = "(\\+-)|(-\\+)".toRegex().replace(str, "-")
            str = "(\\d)(\\()".toRegex().replace(str, "$1*$2")
            str = "(\\))(\\d)".toRegex().replace(str, "$1*$2")
            str = "(\\()([\\d√]+)(\\))".toRegex().replace(str, "$2")
            str = "×".toRegex().replace(str, "*")
            str = "÷".toRegex().replace(str, "/")
            return str
        }
        /**
         * Removes spaces, normalizes the terms, and then makes the operators explicit.
         */
        fun toRegUnknowns(str: String): String{
            return deleteOperator(Fraction.deleteSpaces(str).toUnknowns())
        }
        /**
         * Turns '&' into a two-line cases block, using only the first two parts. It braces
         * exponents, turns √ into \sqrt, and converts a/b and bracket quotients into \frac. It
         * also maps × to \times and x followed by digits to x_{n}; since exponents are braced
         * first, "x^2" is not read as a subscript.
         */
        fun toTex(str: String): String{
            if (str.contains('&')) {
                val list = str.split('&')
                return """\begin{cases}  ${toTex(list[0])}\\ ${toTex(list[1])}\end{cases}"""
            }
            var str = Fraction.deleteSpaces(str.replace("\n", "\$\$ \$\$"))
            val exRegex = "\\^(\\d+)".toRegex()
            var newString = str.replace("{", "\\{").replace("}", "\\}").replace(exRegex,"^{$1}")
            newString = newString.replace("\\^\\(([^()]+)\\)".toRegex(),"^{$1}")
            newString = newString.replace("√(\\d+)".toRegex(),"\\\\sqrt{$1}")
            newString = newString.replace("√\\((.*?)\\)".toRegex(),"\\\\sqrt{$1}")
            newString = newString.replace("(^|[^/÷\\d])(\\d+)/(\\d+)".toRegex(),"$1\\\\frac{$2}{$3}")
            newString = newString.replace("\\((\\\\frac\\{[^}]+\\}\\{[^}]+\\})\\)".toRegex(),"$1")
            newString = newString.replace("\\((.+?)\\)/\\((.+?)\\)".toRegex(),"\\\\frac{$1}{$2}")
            newString = newString.replace("÷".toRegex(),"\\\\div")
            newString = newString.replace("[*×]".toRegex()," \\\\times ")
            newString = newString.replace("x(\\d+)".toRegex()," x_{$1} ")
            newString = newString.replace("∆".toRegex()," \\\\Delta ")
            // Brackets around a plain number, with an optional ".0", are removed after a non-word
            // character.
            newString = newString.replace("(\\W)\\((\\d+)\\.?0?\\)".toRegex(),"$1$2")
            newString = newString.replace("≤|<=".toRegex(), "\\\\leqslant")
            newString = newString.replace("≥|>=".toRegex(), "\\\\geqslant")
            newString = newString.replace("\u0404".toRegex(), "\\\\in")
            return newString.replace("∞".toRegex(), "\\\\infty")
        }
    }
}
