/*
 * Holds a student's worked answer as a list of normalized lines and grades it line by line against
 * a solver object for the topic, such as unknowns, equations, PGCD, fractions, roots, rational,
 * proportional, powers or functions. The constructor splits the text into lines. Each public check
 * overload hands off to a private checker, which feeds the lines in order to the solver's
 * validation call, stops at the first WRONG line and otherwise uses the last line's status. Every
 * checker returns a HashMap whose key is a status code from the companion and whose value is a
 * 1-based line number or a sub-status, and it sets errorLine as a side effect. toHtml and toTex
 * read errorLine afterwards, so a check must run before rendering or every line shows red.
 */
package dz.badis.tech.ostadi.classes

/**
 * This class is responsible for checking if the answer is true or false
 */
class Answers() : ArrayList<String>() {
    /**
     * 0-based index of the first line rendered red by toHtml and toTex. It is -1 until a check
     * runs, the failing line's index on WRONG, and size + 1 when every line passes, so all lines
     * render green.
     */
    var errorLine = -1
    /**
     * Raw text passed to the secondary constructor, kept before any normalization or splitting.
     */
    var stepsString: String = ""

    /**
     * Normalizes the text, then splits it on newlines. When isEquation is false each '=' also
     * becomes a line break, so "2+3=5=5" yields the lines "2+3", "5" and "5". Blank pieces are
     * dropped, so an empty string gives an empty list.
     */
    constructor(str1: String, isEquation: Boolean = false) : this() {
        stepsString = str1
        // Makes an implicit product before a root explicit, e.g. "2√3" becomes "2×√3"; toHtml
        // removes it again for display.
        var s = Regex("(\\d)(√)").replace(str1, "$1×$2")
        // Drops an explicit product between a number and x, so "3×x" and "3*x" both become "3x".
        s = Regex("(\\d)[×*](x)").replace(s, "$1$2")
        if (!isEquation) {
            s = Regex("=").replace(s, "\n")
        } else {
            // Two-character inequality signs become single characters, so a relation is always one
            // character for the sign searches in checkEquation.
            s = Regex("<=").replace(s, "≤")
            s = Regex(">=").replace(s, "≥")
        }
        while (s.contains('\n')) {
            val start = s.substring(0, s.indexOf('\n'))
            s = s.substring(s.indexOf('\n') + 1, s.length)
            if (!Regex("\\s*").matches(start)) {
                this.add(Fraction.deleteSpaces(start))
            }
        }
        if (!Regex("\\s*").matches(s)) {
            this.add(Fraction.deleteSpaces(s))
        }
    }

    /**
     * Status codes used as map keys and values by the checkers. Several share a number: FUNCTIONS
     * and NOT_MATCHES are both 1, and ROOT and NOT_FINISH_YET are both 0. A code is therefore read
     * according to the checker that produced it.
     */
    companion object {
        const val UNACCEPTED : Int = -1
        const val NOT_FINISH_YET : Int = 0
        const val FUNCTIONS : Int = 1
        const val NOT_MATCHES : Int = 1
        const val PUBLISH : Int = 2
        const val ANALYSIS : Int = 3
        const val NOT_SCIENTIFIC : Int = 3
        const val EQUATION : Int = 4
        const val NOT_ANALYSED : Int = 4
        const val MATCHES : Int = 5
        const val PGCD : Int = 6
        const val FRACTION : Int = 7
        const val WRONG : Int = 8
        const val SYSTEM2U : Int = 8
        const val POWER : Int = 9
        const val ONE_ROOT_FOUND : Int = 64
        const val CHAIN : Int = 10
        const val Z : Int = 11
        const val Q : Int = 12
        const val DIV : Int = 13
        const val PROP : Int = 14
        const val SIMPLIFY_RIGHT : Int = 16
        const val RATIONAL : Int = 20
        const val ROOT : Int = 0
        const val CORRECT : Int = 32
        const val SIMPLIFY_LEFT : Int = 78
        const val ERROR_OUT : Int = 74
        const val Y_NOT_FOUND: Int = 77
        const val X_NOT_FOUND : Int = 76
        const val NOT_SIMPLIFIED : Int = 2
        const val NO_STEPS : Int = 75

        //mixPgcd
        const val ERROR_QUOTIENT : Int = 65
        const val ERROR_DIVISOR : Int = 66
        const val ERROR_DIVIDED : Int = 67
        const val ERROR_REST : Int = 68
        const val ERROR_MIX : Int = 69
        const val ERROR_NUM1 : Int = 70
        const val ERROR_NUM2 : Int = 71
        const val ERROR_RESULT : Int = 72
        const val ERROR_ANSWER : Int = 73



        /**
         * Matches "number = expression of numbers and + - * ×", e.g. "48=1*36+12". Replacing it
         * with "$2=$1" puts the expression first, giving "1*36+12=48".
         */
        val equalReg = Regex("(\\s*\\d+\\s*)=((?:\\s*\\d+\\s*[+\\-*×]?\\s*)+)")
        /**
         * Matches "a+b*c=d" and reorders it with "$2+$1=$3" to "b*c+a=d". For example "12+1*36=48"
         * becomes "1*36+12=48", the same order that equalReg produces.
         */
        val opReg = Regex("(\\s*\\d+\\s*)\\+(\\s*\\d+\\s*[*×]\\s*\\d+\\s*)=(\\s*\\d+\\s*)")
    }

    /**
     * Feeds each line to validatePublish, flagging the last one. A WRONG line returns {WRONG:
     * 1-based line}. Otherwise only the last line's status counts: CORRECT gives {CORRECT:
     * CORRECT}, and any other code c gives {c: NOT_FINISH_YET}. An empty list keeps the initial
     * CORRECT.
     */
    private fun checkPublish(unknowns: Unknowns) : HashMap<Int, Int> {
        val result  = HashMap<Int, Int>()
        var i       = 0
        var error : Int = CORRECT
        for (str in this) {
            // Expands squares of integers before validation, e.g. "7^2" becomes "7×7".
            val str2 = Regex("(\\d+)\\^2").replace(str, "$1${'×'}$1")
            error = unknowns.validatePublish(str2, i == this.size - 1)
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        if (error == CORRECT) result[CORRECT] = CORRECT
        else result[error] = NOT_FINISH_YET
        errorLine = this.size + 1
        return result
    }

    /**
     * Same flow as checkPublish, but each line goes to validateAnalysis.
     */
    private fun checkAnalyse(unknowns: Unknowns) : HashMap<Int, Int> {
        val result       = HashMap<Int, Int>()
        var i            = 0
        var error : Int  = CORRECT
        for (str in this) {
            val str2 = Regex("(\\d+)\\^2").replace(str, "$1${'×'}$1")
            error = unknowns.validateAnalysis(str2, i == this.size - 1)
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        if (error == CORRECT) result[CORRECT] = CORRECT
        else result[error] = NOT_FINISH_YET
        errorLine = this.size + 1
        return result
    }

    private fun checkEquation(equation: Equation) : HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var i = 0
        var error : Int  = NOT_FINISH_YET
        val solve = Equation.Solve()
        // resolve runs before the loop, and afterwards equation.solve is compared with the roots
        // collected from the answer.
        equation.resolve()
        for (str in this) {
            //2-3x=121x-3
            var posOfSign = str.indexOfAny(charArrayOf('=', '<', '>', '≥','≤'))
            var right = str.subSequence(posOfSign + 1, str.length).toString()

            // Only lines holding a relation are checked; any other line leaves error at the
            // previous line's value. The sign index is searched again in the expanded text because
            // expanding "^2" can shift it.
            if (str.contains(Regex("[=<>≥≤]"))) error = Regex("(\\d+)\\^2").replace(str, "$1${'×'}$1").let { equation.checkEquation(it, right, it.indexOfAny(charArrayOf('=', '<', '>', '≥','≤')), i == this.size - 1) }
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            // A value of at least 32 or at most -32 lets a line of the form "x = value" count as a
            // root. A root already in solve is ignored, so repeating it does not complete the set.
            if (error >= CORRECT || error <= -CORRECT) {
                var left = str.removeSuffix(right)
                if (left.matches(Regex("\\s*x\\s*=\\s*"))) {

                    val roots = toRoots(CalcV2(right, Root()).result)
                    if (!solve.contains(roots)) {
                        solve.add(roots)
                        // With two expected roots, the first new root gives ONE_ROOT_FOUND and the
                        // second gives CORRECT.
                        error = if (solve.size == equation.solve.size) {
                            CORRECT
                        } else
                            ONE_ROOT_FOUND
                    }
                }
            }
            i++ // This is for counting the errorline
        }
        // The remainder tests read the last error as bit flags in order: 16 gives SIMPLIFY_RIGHT,
        // then bit 1, bit 4 and bit 2. For 49 = 32+16+1, 49 % 32 = 17, so SIMPLIFY_RIGHT wins.
        // Kotlin's % keeps the dividend's sign, so a negative error passes none of these tests.
        if (error % CORRECT >= 16) {
            result[SIMPLIFY_RIGHT] = NOT_FINISH_YET
            errorLine = this.size + 1
        } else if (error % 2 >= 1) {
            result[1] = NOT_FINISH_YET
            errorLine = this.size + 1
        }
        else if (error % 8 >= 4) {
            result[4] = NOT_FINISH_YET
            errorLine = this.size + 1

        }
        else if (error % 4 >= 2) {
            result[2] = NOT_FINISH_YET
            errorLine = this.size + 1
        }
        else if (error == 0) {
            result[CORRECT] = NOT_FINISH_YET
            errorLine = this.size + 1
        }
        else if (solve == equation.solve || error == CORRECT) {
            result[CORRECT] = CORRECT
            errorLine = this.size + 1
        }
        else if (error == ONE_ROOT_FOUND) {
            result[CORRECT] = ONE_ROOT_FOUND
            errorLine = this.size + 1
        } else {
            result[UNACCEPTED] = UNACCEPTED
            errorLine = this.size + 1
        }
        return result
    }

    /**
     * Compares the answer line by line with pgcd.steps after putting both into "q*d+r=n" order,
     * and reports the first mismatch as {ERROR_x: 1-based line}. A lone line that mentions PGCD is
     * only checked as a final answer. If every line matches but the counts differ, key ROOT holds
     * how many steps are missing.
     */
    private fun checkPGCD(pgcd: PGCD) : HashMap<Int, Int> {

        errorLine = this.size + 1
        val use = ArrayList<String>()
        var s = ""
        for (step in pgcd.steps) {
            s = step
            // Expected steps get at most one reordering; user lines below may get both in turn.
            if (equalReg.matches(s)) s = s.replace(equalReg, "$2=$1")
            else if (opReg.matches(s)) s = s.replace(opReg, "$2+$1=$3")
            use.add(Fraction.deleteSpaces(s))
        }

        // '×' becomes '*' so the split and operator lists below see one product sign; it is turned
        // back into '×' before returning.
        for ((i, str) in this.withIndex()) {
            this[i] = str.replace('×', '*')
        }
        val error = HashMap<Int, Int>()
        if (this.size == 1 && this[0].uppercase().contains("PGCD")) {
            if (checkLastLine(error, pgcd).isNotEmpty()) error.putAll(checkLastLine(error, pgcd))
            else {
                error[CORRECT] = NOT_FINISH_YET
                errorLine = this.size + 1
            }

        } else {
            var i = 0
            while(i != this.size ) {

                var str = this[i]
                if (equalReg.matches(str)) str = str.replace(equalReg, "$2=$1")
                if (opReg.matches(str)) str = str.replace(opReg, "$2+$1=$3")

                // The answer has more lines than there are expected steps, so the extra line is
                // reported as ERROR_OUT.
                if (i == use.size) {
                    error[ERROR_OUT] = i + 1
                    errorLine = i
                    return error
                }
                // For "1*36+12=48" the numbers are [1, 36, 12, 48] and the operators [*, +, =].
                // Number k+1 follows operator k, so indexOf('=') + 1 picks 48, indexOf('+') + 1
                // picks 12 and indexOf('*') + 1 picks 36.
                val numList1 : List<String> = listOf(use[i])
                        .mapNotNull {
                            getNumList(it)
                        }
                        .flatten()
                val opList1 : List<Char> = listOf(use[i])
                        .mapNotNull {
                            getOpList(it)
                        }
                        .flatten()

                val numList2 : List<String> = listOf(str)
                        .mapNotNull {
                            getNumList(it)
                        }
                        .flatten()
                val opList2 : List<Char> = listOf(str)
                        .mapNotNull {
                            getOpList(it)
                        }
                        .flatten()
                errorLine = i
                // removePrefix lets "PGCD(48" (or "pgcd(48") compare as 48. toInt throws
                // NumberFormatException on any token that is not an integer.
                if (numList1[0].removePrefix("PGCD(").toInt() != numList2[0].uppercase().removePrefix("PGCD(").toInt()
                    && i != use.size -1
                    && !numList2[0].contains("PGCD", true)
                ) {
                    // Reached when the first numbers differ on a step that is not the last
                    // expected one. A number that still occurs elsewhere in the expected step
                    // gives ERROR_MIX; otherwise the result is ERROR_DIVIDED when the step has
                    // '+', or ERROR_NUM1.
                    if (numList1.contains(numList2[0])) {
                        error[ERROR_MIX] = i + 1
                        break
                    }
                    if (opList1.contains('+'))
                    {
                        error[ERROR_DIVIDED] = i + 1
                        break
                    } else {
                        error[ERROR_NUM1] = i + 1
                        break
                    }
                } else if ((numList1[(opList1.indexOf('=') + 1)].toInt() != numList2[(opList2.indexOf('=') + 1)].toInt())) {
                    // Reached when the numbers right after '=' differ. A user number found
                    // elsewhere in the step gives ERROR_MIX, and a '+' step gives ERROR_DIVISOR. A
                    // step without '+' gives ERROR_RESULT, or ERROR_ANSWER when the line names
                    // PGCD.
                    if (numList1.contains(numList2[(opList2.indexOf('=') + 1)])) {
                        error[ERROR_MIX] = i + 1
                        break
                    } else if (opList1.contains('+')) {
                        error[ERROR_DIVISOR] = i + 1
                        break
                    } else {
                        if (!numList2[0].contains("PGCD", true)) {
                            error[ERROR_RESULT] = i + 1
                            break
                        } else {
                            error[ERROR_ANSWER] = i + 1
                            break
                        }

                    }
                } else if (opList2.contains('+') && (numList1[(opList1.indexOf('+') + 1)].toInt() != numList2[(opList2.indexOf('+') +1)].toInt()) && i != use.size -1) {
                    // The number after '+' differs on a step that is not the last expected one.
                    error[ERROR_REST] = i + 1
                    break
                } else if (opList2.contains('-') && (numList1[(opList1.indexOf('-') + 1)].toInt() != numList2[(opList2.indexOf('-') +1)].toInt()) && i != use.size -1) {
                    error[ERROR_NUM2] = i + 1
                    break
                }
                else if (!opList2.contains('*') && opList1.contains('+') && (numList1[1].toString() != "1") && i != use.size -1) {
                    // A line without a product, where the expected step has '+' and a first number
                    // other than 1, is ERROR_QUOTIENT. When the line has a product, the number
                    // after '*' is compared instead.
                    error[ERROR_QUOTIENT] = i + 1
                    break
                }
                else if (opList2.contains('*') && (numList1[(opList1.indexOf('*') + 1)].toInt() != numList2[(opList2.indexOf('*') +1)].toInt()) && i != use.size -1) {
                    error[ERROR_QUOTIENT] = i + 1
                    break
                } else {
                    // i advances only when no test fired. Every mismatch breaks out of the loop,
                    // so error holds at most one entry.
                    i++
                }
            }


            // Key ROOT (0) carries the count of missing steps, e.g. 4 expected steps and 3 lines
            // give {0: 1}.
            if (pgcd.steps.size != this.size && error.size == 0) {
                error[ROOT] = pgcd.steps.size - this.size
                errorLine = this.size + 1
            }
            else {
                // Only a fully matching answer reaches the final-line test.
                if (error.size == 0) error.putAll(checkLastLine(error, pgcd))
                if (error.containsKey(ROOT)) errorLine = this.size+1
                if (error.size == 0) {
                    error[CORRECT] = CORRECT
                    errorLine = this.size + 1
                }
            }
        }
        for ((i, str) in this.withIndex()) {
            this[i] = str.replace('*','×')
        }
        return error
    }

    /**
     * Splits the last line on + - * / = , ^ and checks its first two pieces against the PGCD
     * operands in either order: "PGCD(48,36)=12" gives "PGCD(48" and "36)". A bad first piece
     * stores ERROR_ANSWER→ERROR_NUM1, and a bad second piece overwrites it with ERROR_NUM2. It
     * writes into the given map and returns that same map.
     */
    private fun checkLastLine(result: HashMap<Int, Int>, pgcd: PGCD): HashMap<Int, Int> {
        val numList = listOf(this.last()).mapNotNull{
            getNumList(it)
        }.flatten()
        var list2 = arrayListOf("PGCD(${pgcd.a}", "PGCD(${pgcd.b}")
        if (numList[0].uppercase() !in list2) {
            result[ERROR_ANSWER] = ERROR_NUM1
        }
        list2 = arrayListOf("${pgcd.a})", "${pgcd.b})")
        if (numList[1].uppercase() !in list2) {
            result[ERROR_ANSWER] = ERROR_NUM2
        }

        return result
    }
    /**
     * With forPgcd, sorts the lines into PGCD working (rightSide) and simplification steps
     * (leftSide), grades the working with check(fraction.pgcd), then passes each simplification
     * line to fraction.checkSimplify. The outcome comes from the last line's code: CORRECT, 1, or
     * ROOT, which is reported as NO_STEPS for forPgcd. An empty simplification part gives
     * {CORRECT: NOT_SIMPLIFIED}.
     */
    private fun checkFraction(fraction: Fraction, forPgcd : Boolean = true): HashMap<Int, Int> {
        var line = 0
        val rightSide         = Answers("", true)
        var leftSide          = Answers("", false)
        if (forPgcd) {
            var i = 0
            for (str in this) {
                 // Lines that mention pgcd, or that have no fraction bar and are not a bare
                 // integer, go to the PGCD part.
                 if (str.contains("pgcd", true) || (!str.contains(Regex("[/÷]"))
                            && !str.matches(Regex("\\d+")))) {
                     rightSide.add(str)
                     line++
                 }
                val cont = str.contains("pgcd", true)
                if (cont) line = i
                if (i > line) {
                    leftSide.addAll(Answers(str))
                }
                i++
            }
        }
        if (leftSide.size == 0 && rightSide.size != this.size) {
            if (rightSide.size == 0 && forPgcd){
                this[0].let { leftSide.addAll(Answers(it)) }
            } else {
                // Without forPgcd rightSide is empty, so the range covers every line: for 3 lines
                // it is 0..2.
                for (i in rightSide.size..(this.size - rightSide.size  - if (!forPgcd) 1 else 0 )) {
                        this[i].let { leftSide.addAll(Answers(it)) }
                    }
            }
        }
        // The list itself is rebuilt with the PGCD lines first, so reported line numbers and
        // errorLine refer to this reordered list.
        this.clear()
        this.addAll(rightSide)
        this.addAll(leftSide)
        var error = CORRECT
        if (rightSide.size > 0) {
            val checkRight = rightSide.check(fraction.pgcd)
            // A PGCD result without a CORRECT key is returned unchanged.
            if (!checkRight.contains(CORRECT))  return checkRight
            if (checkRight[CORRECT] != CORRECT && !this[0].contains("PGCD", true))
            {
                errorLine = checkRight.size + 1
                return checkRight
            } else {
                errorLine = rightSide.size + 1
            }
        }

        for ((i, str) in leftSide.withIndex()) {
            error = fraction.checkSimplify(str)
            if (error == WRONG) {
                return HashMap<Int, Int>()
                        .also {
                            // Offset by the PGCD lines above, which come first in this list.
                            it[WRONG] = i + 1 + rightSide.size
                            errorLine = i + rightSide.size
                        }
            }
        }
        // error holds the last simplification line's code here.
        if (leftSide.size != 0) when (error) {
            CORRECT -> return HashMap<Int, Int>()
                .also {
                    it[CORRECT] = CORRECT
                    errorLine = this.size + 1
                }
            1 -> return HashMap<Int, Int>()
                .also {
                    it[CORRECT] = 1
                    errorLine = this.size + 1
                }
            ROOT -> return HashMap<Int, Int>().also {
                if (forPgcd)
                    it[CORRECT] = NO_STEPS
                else
                    it[CORRECT] = if (leftSide.last().matches(Fraction.fractionReg)) ROOT else ROOT
                errorLine = this.size + 1
            }

            else -> return HashMap<Int, Int>()
        } else {
            return HashMap<Int, Int>()
                .also {
                    it[CORRECT] = NOT_SIMPLIFIED
                }
        }
    }

    /**
     * Feeds lines to rational.check with the last one flagged; a WRONG line returns {WRONG:
     * 1-based line}. On the last line, CORRECT becomes {CORRECT: CORRECT} and ROOT becomes
     * {CORRECT: ROOT}. Any other code gives an empty map.
     */
    private fun checkRational(rational: Rational) : HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var error = CORRECT
        var i = 0
        for (str in this) {
            error = rational.check(str, i == this.size - 1)
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        when (error) {
            CORRECT -> result[error] = error
            ROOT -> result[CORRECT] = ROOT
        }
        errorLine = this.size + 1
        return result
    }

    /**
     * Same grading as checkRational, using proportional.check.
     */
    private fun checkProportional(proportional : Proportional): HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var error = CORRECT
        var i = 0
        for (str in this) {
            error = proportional.check(str, i == this.size - 1)
            if (error == WRONG) {
               result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        when (error) {
            CORRECT -> result[CORRECT] = CORRECT
            ROOT -> result[CORRECT] = ROOT
        }
        errorLine = this.size + 1
        return result
    }
    /**
     * Each line goes to power.check with the isScientific flag but no last-line flag. Besides
     * CORRECT and ROOT, code 3 is kept as {CORRECT: 3}.
     */
    private fun checkPower(power : Power, isScientific : Boolean): HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var error = CORRECT
        var i = 0
        for (str in this) {
            error = power.check(str, isScientific)
            if (error == WRONG) {
               result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        when (error) {
            CORRECT -> result[CORRECT] = CORRECT
            3 -> result[CORRECT] = 3
            ROOT -> result[CORRECT] = ROOT
        }
        errorLine = this.size + 1
        return result
    }
    /**
     * Like checkRational, but uses root.checkSimplify, and code 1 is also kept as {CORRECT: 1}.
     */
    private fun checkRoot(root : Root): HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var error = CORRECT
        var i = 0
        for (str in this) {
            error = root.checkSimplify(str, i == this.size - 1)
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        when (error) {
            CORRECT -> result[CORRECT] = CORRECT
            1 -> result[CORRECT] = 1
            ROOT -> result[CORRECT] = ROOT
        }
        errorLine = this.size + 1
        return result
    }
    private fun checkRoots(roots : Roots) : HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        var error = CORRECT
        var i = 0
        for (str in this) {
            // Only the final line gets the last-line flag; earlier lines use the one-argument
            // checkSimplify.
            error = if (i != this.size - 1) {
                roots.checkSimplify(str)
            } else roots.checkSimplify(this.last(), i == this.size - 1)
            if (error == WRONG) {
                result[WRONG] = i + 1
                errorLine = i
                return result
            }
            i++
        }
        when (error) {
            CORRECT -> result[CORRECT] = CORRECT
            1 -> result[CORRECT] = 1
            ROOT -> result[CORRECT] = ROOT
        }
        
        errorLine = this.size + 1
        return result
    }

    /**
     * Picks the checker from job. Any job other than PUBLISH or ANALYSIS gives {UNACCEPTED: 1}
     * without checking.
     */
    fun check(unknowns: Unknowns, job : Int = PUBLISH): HashMap<Int, Int> {
        return when (job) {
            PUBLISH -> checkPublish(unknowns)
            ANALYSIS -> checkAnalyse(unknowns)
            else     -> hashMapOf(UNACCEPTED to 1)
        }
    }

    fun check(equation : Equation, job : Int = EQUATION): HashMap<Int, Int> {
        return when (job) {

            EQUATION -> checkEquation(equation)
            else     -> hashMapOf(UNACCEPTED to 1)
        }
    }

    fun check(functions: Functions) : HashMap<Int, Int> {
        return functions.check(this).also {
            // Turns the 1-based WRONG line reported by functions.check into the 0-based errorLine.
            // Without a WRONG key, all lines are marked as passed.
            errorLine = if (it.containsKey(WRONG))  it[WRONG]!! - 1 else size +1
        }
    }
    fun check(pgcd : PGCD) : HashMap<Int, Int> {
        return checkPGCD(pgcd)
    }
    fun check(fraction: Fraction, forPgcd: Boolean = true) : HashMap<Int, Int> {
        return checkFraction(fraction, forPgcd)
    }

    fun check(root: Root) : HashMap<Int, Int> {
        return checkRoot(root)
    }

    fun check(rational: Rational) : HashMap<Int, Int> {
        return checkRational(rational)
    }

    fun check(proportional: Proportional) : HashMap<Int, Int> {
        return checkProportional(proportional)
    }
    fun check(power: Power, isScientific: Boolean = false) : HashMap<Int, Int> {
        return checkPower(power, isScientific)
    }
    fun check(roots: Roots) : HashMap<Int, Int> {
        return checkRoots(roots)
    }

    fun toHtml() = run {
        var result = ""
        for ((j, s) in this.withIndex()) {
            val str = s.replace("<","&lt;").replace(">","&gt;").replace(Regex("(\\d)×(√)"), "$1$2")
            result += if (j < errorLine)
                "<font color='#128416'>$str" +
                        (if ( j != this.size - 1 && !s.contains(Regex("[=<>≤≥]")) ) " = " else "") +
                        "</font><br>"
            else "<font color='red'>$str</font><br>"
        }
        result
    }

    /**
     * Same colouring as toHtml, emitted as TeX display blocks with each line converted by
     * Unknowns.toTex.
     */
    fun toTex() = run {
        var result = ""
        for ((j, str) in this.withIndex()) {
            val str1 = Unknowns.toTex(str)
            result += if (j < errorLine)
                "$$ \\color{green}{$str1" + (if ( j != this.size - 1 && !str.contains(Regex("[=<>≤≥]")) ) " = " else "") + "} $$ "
            else "$$\\color{red}{$str1} $$ "
        }
        result
    }

    /**
     * Operator characters in order of appearance, paired with getNumList's pieces by index.
     */
    private fun getOpList(str: String): ArrayList<Char> {
        val list = ArrayList<Char>()
        (0 until str.length).forEach { i ->
            if (str[i] in listOf('+', '-', '*', '/', '^', '=', ',')) list.add(str[i])
        }
        return list
    }

    /**
     * A leading sign gets a 0 prepended so the first piece is not empty and number k+1 still
     * follows operator k. For example "-3+4" gives [0, 3, 4] with operators [-, +].
     */
    private fun getNumList(str: String): List<String> {
        return when {
            str[0] in arrayListOf('-', '+') -> "0$str".split(Regex("\\s*[+\\-*/=,^]\\s*"))
            else -> str.split(Regex("\\s*[+\\-*/=,^]\\s*"))
        }
    }

}
