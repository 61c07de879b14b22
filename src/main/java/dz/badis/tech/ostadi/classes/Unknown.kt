/*
 * Models one term factor·x^power with a Fraction coefficient, built from a number or parsed from
 * text. Sums and differences return an Unknowns that merges the two terms only when their powers
 * match. Products multiply the factors and add the exponents, and division multiplies by the
 * reciprocal term. toString and toTex share one formatter.
 */
package dz.badis.tech.ostadi.classes

class Unknown(var factor: Fraction = Fraction(1), var power: Int = 0) {
    constructor(factor: Any, power: Int = 0) : this() {
        this.factor = when (factor) {
            is Int -> Fraction(factor.toLong())
            is Long -> Fraction(factor)
            is Double -> Fraction(factor)
            is Float -> Fraction(factor.toDouble())
            else -> throw Exception("this not a valid fraction")
        }
        this.power = power
    }
    constructor(str1: String): this(){
        // Moves a denominator written after the variable in front of it, so "3x^2/4" becomes
        // "3/4x^2" and the coefficient group sees one fraction.
        val expression = Fraction.deleteSpaces(str1.replace(Regex("(^|[+\\-()*/])(\\d*)(x\\^?\\d*)[/÷](\\d*)"),"$1$2/$4$3"))
        val regex = Regex(unknownReg)
        if (regex.matches(expression)) {
            // A missing coefficient, as in "x^2" or "-x", is taken as 1 or -1.
            val sign = regex.replace(expression, "$1")
            factor = if (listOf("", "+", "-").contains(sign)) Fraction(if (sign == "-") -1 else 1)
            else Fraction(sign)
            power = when {
                // Group 3 is the exponent only when the text ends in x^ and digits, e.g. "2x^-3"
                // gives -3. A trailing x alone means 1, and no x means a constant.
                expression.matches(".*$x\\^[+-]?[\\d]+".toRegex()) -> regex.replace(expression, "$3").toInt()
                expression.matches(".*$x".toRegex()) -> 1
                else -> 0
            }
        } else {
            try {
                // evaluate the expression without its last three characters ("x^n") as the factor,
                // and the last one as the power
                factor = CalcV2(expression.removeRange(expression.length - 3 until expression.length), Fraction()).result as Fraction
                power = expression.last().toString().toInt()
            } catch (e:Exception){throw Exception("this not a regular expression for Unknown")}
        }
    }
    /**
     * Secondary constructors call this() before their bodies run, so x is already set when the
     * string constructor builds regexes from it.
     */
    private val x = "x"
    operator fun plus(x1:Unknown):Unknowns{
        val x2 = Unknowns()
        // Equal powers give one entry, e.g. 2x^3 + 5x^3 is 7x^3. Otherwise both terms are kept.
        if (x1.power == power) x2.add(Unknown(factor.plus(x1.factor),power)) else{
            x2.add(this)
            x2.add(x1)
        }
        return x2
    }
    operator fun times(a:Any):Unknown{
        // Numbers only scale the factor, while another Unknown also adds its exponent, so 2x^3
        // times 3x^-1 gives 6x^2.
        return when(a){
            is Double -> Unknown(factor*a,power)
            is Int -> Unknown(factor*a,power)
            is Float -> Unknown(factor*a,power)
            is Unknown -> Unknown(factor*a.factor,power+a.power)
            is Long -> Unknown(factor*a,power)
            is Fraction -> Unknown(factor*a,power)
            else -> Unknown(factor*(a as Double),power)
        }
    }
    operator fun unaryMinus():Unknown{
        return Unknown(-factor,power)
    }
    operator fun minus(x1:Unknown):Unknowns{
        return this.plus(-x1)
    }
    operator fun div(x1:Unknown):Unknown{
        return times(Unknown(Fraction(1)/x1.factor,-x1.power))
    }
    fun inv():Unknown{
        return Unknown().also {
            it.factor = this.factor.inv()
            it.power = -this.power
        }
    }
    override fun equals(other: Any?): Boolean {
        return if (other is Unknown) this.factor == other.factor && this.power==other.power else false
    }

    override fun toString(): String {
        return format()
    }
    private fun format(tex:Boolean = false):String{
        val pow = if (power==1) ""
        else if (!tex) "^$power" else "^{$power}"
        val f1 = when{
            // Coefficients 1 and -1 shrink to nothing or a bare sign only before x, so -1 with
            // power 2 prints "-x^2" but with power 0 prints "-1".
            this.factor==Fraction(1) && this.power!=0 -> ""
            this.factor==Fraction(-1) && this.power!=0 -> "-"
            this.factor==Fraction(1) && this.power==0 -> "1"
            this.factor==Fraction(-1) && this.power==0 -> "-1"
            else->if (!tex) factor.toString() else factor.toTex()
        }
        return if (power!=0) f1+x+pow else f1
    }

    fun toTex():String{
        return format(true)
    }
    override fun hashCode(): Int {
        var result = factor.hashCode()
        result = 31 * result + power
        result = 31 * result + x.hashCode()
        return result
    }
    companion object{
        const val unknown = "(?:[+\\-]?\\d+[./÷]?\\d*x\\^[+\\-]?\\d+)"
        const val unknown1 = "(?:[+\\-]?\\d+[./÷]\\d+x\\^[+\\-]?\\d+)"
        const val unknownReg = "([+\\-]?\\d*(?:[./÷]\\d+)?)(x\\^?)?([+\\-]?\\d*)"
        const val unknownRegNoGroup = "(?:[+\\-]?\\d*(?:[./÷]\\d+)?)(?:x\\^?)?(?:[+\\-]?\\d*)"
    }

}
