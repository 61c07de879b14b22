/*
 * Builds one exercise from an expression string, a type code and a list of instruction codes.
 * Every instruction runs in list order during construction. Each one adds to the shared steps list
 * and may replace the `any` and `value` fields. Later instructions read the `value` left by
 * earlier ones, so CALCULATE must come before TO_DOUBLE or SIMPLIFY for them to see a computed
 * result. check wraps a submitted answer string in Answers and picks a comparison by varType,
 * using the stored solver or value. toHashMap and the map constructor carry only the four
 * constructor arguments.
 */
package dz.badis.tech.ostadi.classes

/**
 * Instructions read params by position: params[0] and params[1] go to Rational, while params[0]
 * alone goes to PGCD, Fraction and System2u, so a one-element list throws on any branch that reads
 * params[1].
 */
class Questions(val string: String, val varType:Int, val instructions: ArrayList<Int>, val params:ArrayList<Int> = arrayListOf(0,9)) {
    /**
     * Holds the solver built by the latest instruction that creates one, and check casts it back
     * to the type implied by varType.
     */
    var any:Any = Any()
    val steps: Unknowns.Steps = Unknowns.Steps()
    /**
     * Starts as a bare Any and is replaced only by branches that compute a result; conversion
     * steps and check read it later.
     */
    var value:Any = Any()
    var answers = Answers()

    init {
        for (instruction in instructions) {
            getSteps(instruction)
        }
    }

    /**
     * Every value is cast without checking, so a missing key or a wrong type throws; unlike the
     * primary constructor, params has no default here.
     */
    constructor(map:HashMap<String,Any>) : this(map["string"] as String, map["varType"] as Int, map["instructions"] as ArrayList<Int>,map["params"] as ArrayList<Int>)
    /**
     * Computed state is left out because the map constructor rebuilds steps and value by running
     * the instructions again.
     */
    fun toHashMap():HashMap<String,Any> {
        val result = HashMap<String,Any>()
        result["string"] = string
        result["varType"] = varType
        result["instructions"] = instructions
        result["params"] = params
        return result
    }
    fun getSteps(instruction: Int) {
        if (instruction == CALCULATE) {
            // Type codes not matched here, such as 4 or 8, leave any and value unchanged and add
            // no steps.
            when {
                varType in arrayListOf(10, 11, 12, 13) -> {
                    any = CalcV2(string, Rational(0.0, params[0], params[1]))
                    value = (any as CalcV2<*>).result
                    steps.addAll((any as CalcV2<*>).steps)
                }
                varType == 7 -> {
                    any = CalcV2(string, Fraction())
                    value = (any as CalcV2<*>).result
                    steps.addAll((any as CalcV2<*>).steps)
                }
                varType == 0 -> {
                    any = CalcV2(string, Root())
                    value = (any as CalcV2<*>).result
                    steps.addAll((any as CalcV2<*>).steps)
                }
                varType == 9 -> {
                    any = CalcV2(string, Power())
                    value = (any as CalcV2<*>).result
                    steps.addAll((any as CalcV2<*>).steps)
                }
                varType == 14 -> {
                    // Proportional is the only branch that also copies the steps name.
                    any = Proportional(string)
                    value = (any as Proportional).getAnswerValue()
                    steps.name = (any as Proportional).steps.name
                    steps.addAll((any as Proportional).steps)
                }
            }
        } else if (instruction == EUCLID_DIV) {
            // Expects integers around '÷', e.g. "17÷5" gives dividend 17 and divisor 5, and keeps
            // only the first step PGCD produces.
            val oper = string.split('÷')
            val dividend = oper[0].toInt()
            val divisor = oper[1].toInt()
            val pgcd = PGCD(dividend, divisor, PGCD.DIV)
            steps.add(pgcd.steps[0])
        } else if (instruction == PGCD_FIND) {
            val oper = Fraction.deleteSpaces(string)
            var dividend = 0
            var divisor = 0

            // After spaces are removed, "PGCD(12,18)" yields "12" from index 5 up to the comma and
            // "18" from after the comma up to lastIndex, which leaves out the closing parenthesis.
            if(oper.contains("PGCD(")) {
                dividend = oper.subSequence(5,oper.indexOf(',')).toString().toInt()
                divisor = oper.subSequence(oper.indexOf(',')+1, oper.lastIndex).toString().toInt()
            }
            else {
                val opers = oper.split('÷')
                val div = opers[0].toInt() to opers[1].toInt()
                dividend = div.first
                divisor = div.second
            }

            any = PGCD(dividend, divisor, params[0])
            value = (any as PGCD).toInt()
            steps.addAll((any as PGCD).steps)
        } else if (instruction in arrayListOf(TO_DOUBLE, FRACTION_TO_DECIMAL)) {
            // Conversions append one formatted step and leave value untouched.
            var doubleValue = toDouble(value)
            steps.add(Rational(doubleValue, params[0], params[1]).toString())
        } else if (instruction == DECIMAL_TO_FRACTION) {
            var doubleValue = toDouble(value)
            steps.add(Fraction(doubleValue, false).toString())
        } else if (instruction == SCIENTIFIC) {
            var doubleValue = toDouble(value)
            steps.add(Power(doubleValue).toScientific().toString())
        } else if (instruction == SIMPLIFY) {
            if (varType == 7) {
                // If CALCULATE ran, value already holds a Fraction that is rebuilt with the
                // simplify flag; otherwise the string is parsed directly and becomes the new
                // value.
                if(instructions.contains(CALCULATE)) {
                    val fraction = value as Fraction
                    steps.addAll(Fraction(fraction.nom, fraction.den, params[0], true).steps)
                }
                else {
                    value = Fraction(string, params[0])
                    steps.addAll((value as Fraction).steps)
                }

            } else if(instructions.contains(CALCULATE)) {
                // Non-fraction types first turn the computed number into a Fraction, then rebuild
                // it from its parts to get simplification steps.
                var doubleValue = toDouble(value)
                val f  = Fraction(doubleValue,false)
                steps.addAll(Fraction(f.nom, f.den, params[0], true).steps)
            }
            else {
                // With no prior calculation, the string is evaluated with a Rational(0.0, 0, 0)
                // template and its result text is parsed as a fraction.
                val result = CalcV2(string, Rational(0.0, 0, 0)).result.toString()
                value = Fraction(result, params[0])
                steps.addAll((value as Fraction).steps)
            }
        } else if (instruction in arrayListOf(PUBLISH, ANALYSE)) {
            // Both codes build Unknowns with the same arguments; only ANALYSE runs analysis before
            // its steps are copied.
            any = Unknowns(string, true)
            if (instruction == ANALYSE) {
                (any as Unknowns).analysis()
                steps.addAll((any as Unknowns).steps)
            } else {
                steps.addAll((any as Unknowns).steps)
            }

        } else if (instruction == SOLVE) {
            // Only type codes 4 and 8 are solved; any other varType adds nothing.
            when (varType) {
                4 -> {
                    any = Equation(string)
                    value = (any as Equation).resolve()
                    steps.addAll((any as Equation).steps)
                    steps.isEquation = true
                }
                8 -> {
                    any = System2u(string)
                    (any as System2u).solveSystem(params[0])
                    value = (any as System2u).result
                    steps.addAll((any as System2u).steps)
                    steps.isEquation = true
                }
            }
        } else if (instruction == FUNCTION) {
            any = Functions(string)
            steps.addAll((any as Functions).steps)
            steps.isEquation = true
        } else if (instruction in arrayListOf(GET_Y, EQUIVALENT) && varType == 8) {
            any = System2u(string)
            value = if (instruction == EQUIVALENT) {
                (any as System2u).getEquivalantEquation()
                (any as System2u).result
            } else{
                (any as System2u).getY()
                (any as System2u).result
            }
            steps.isEquation = true
            steps.addAll((any as System2u).steps)
        }
    }

    fun check(string:String):HashMap<Int,Int> {
        // These instructions mark the answer as equation-style for Answers; each call replaces the
        // previous answers object.
        var isEquation:Boolean = instructions.contains(SOLVE) || instructions.contains(EQUIVALENT) || instructions.contains(GET_Y) || instructions.contains(FUNCTION) || instructions.contains(PGCD_FIND)
        answers = Answers(string,isEquation)
        return when  (varType) {
            0 -> {
                answers.check(value.toRoots())
            }
            1 -> {
                answers.check(any as Functions)
            }
            2 -> {
                answers.check(any as Unknowns, PUBLISH)
            }
            3 -> {
                answers.check(any as Unknowns, ANALYSE)
            }
            4 -> {
                answers.check(any as Equation)
            }
            6 -> {
                answers.check(any as PGCD)
            }
            7 -> {
                answers.check(value as Fraction, instructions.contains(PGCD_FIND))
            }
            8 -> {
                // Priority is EQUIVALENT, then SOLVE, then GET_Y by default, each passing the
                // stored pair as the expected result.
                if (instructions.contains(EQUIVALENT))
                    (any as System2u).checkIsSame(answers, true, value as Pair<Int, Int>)
                else if(instructions.contains(SOLVE))
                    (any as System2u).checkSystem(answers, true, value as Pair<Int, Int>)
                else
                    (any as System2u).checkY(answers, true, value as Pair<Int, Int>)
            }
            9 -> {
                answers.check(value as Power, instructions.contains(SCIENTIFIC))
            }
            14 -> {
                answers.check((any as Proportional))
            }
            in arrayListOf(10, 11, 12) -> {
                answers.check(value as Rational)
            }
            13 -> {
                answers.check(value as Rational)
            }
            else -> {
                // Unlisted type codes return the map {0=0} without checking the answer.
                hashMapOf(0 to 0)
            }
        }
    }

    companion object {
        // Instruction codes, applied in the order given in instructions
            const val CALCULATE = 0
            const val SCIENTIFIC = 1
            const val SIMPLIFY = 8
            const val DECIMAL_TO_FRACTION = 5
            const val EQUIVALENT = 7
            const val PUBLISH = 2
            const val ANALYSE = 3

            /**
             * EUCLID_DIV accepts only the "a÷b" form, while PGCD_FIND also accepts "PGCD(a,b)".
             */
            const val EUCLID_DIV = 10
            const val GET_Y = 11
            const val FUNCTION = 12
            const val PGCD_FIND = 9

            const val SOLVE = 6
            /**
             * FRACTION_TO_DECIMAL and TO_DOUBLE take the same branch in getSteps.
             */
            const val FRACTION_TO_DECIMAL = 4
            const val TO_DOUBLE = 15
    }
}
