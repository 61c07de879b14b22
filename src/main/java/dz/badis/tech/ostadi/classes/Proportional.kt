/*
 * Solves proportionality exercises. A comma-separated "key=value" string fills the pair fields and
 * the question q, and the string constructor computes the answer at once, recording each
 * expression and its result in steps. check then grades a user's string against the computed
 * value, or for "is" against the recorded yes/no. The companion builds these strings at six
 * levels, so its output feeds straight into the string constructor.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.pow
import kotlin.math.roundToInt

class Proportional {

    var x0 = 0.0
    var y0 = 0.0
    var x1 = 0.0
    var y1 = 0.0
    var x : Double = 0.0
    var y: Double = 0.0
    var a : Double = 0.0
    var q = "a"
    val steps : Unknowns.Steps = Unknowns.Steps()


    /**
     * For "x" and "y", a nonzero a serves as the ratio; otherwise y0/x0 is used. For example,
     * y0=12, x0=4 and x=5 give y=5*12/4=15. An unknown question adds no steps.
     */
    private fun getAnswer(question : String = q) {
        when(question) {
            "a" -> {
                a = y0/x0
                steps.add("$y0÷$x0")
                steps.add(a.toString())
            }
            "x" -> {
                if(a != 0.0) {
                    x = y/a
                    steps.add("$y÷$a")
                    steps.add("$x")
                }else {
                    x = y*x0 / y0
                    steps.add("$y*$x0÷$y0")
                    steps.add("$x")
                }
            }
            "y" -> {
                if(a != 0.0) {
                    y = x*a
                    steps.add("$x*$a")
                    steps.add("$y")
                }else {
                    y = x*y0 / x0
                    steps.add("$x*$y0÷$x0")
                    steps.add("$y")
                }
            }
            "is" -> {
                // The answer is yes only when all three pairs give exactly the same Double
                // quotient.
                if(y1/x1 == y0/x0 && y1/x1 == y/x) {
                    steps.add("yes")
                }else {
                    steps.add("no")
                }
            }
        }
    }

    /**
     * Any unlisted key, including "is", falls back to a.
     */
    fun getAnswerValue(q: String = this.q) : Double{
        return when(q) {
            "a" -> a
            "x" -> x
            "y" -> y
            "x0" -> x0
            "y0" -> y0
            "x1" -> x1
            "y1" -> y1
            else -> a
        }
    }

    fun check(str : String, isLast : Boolean = false) : Int{
        val a = if(q == "a") {
            a
        }else if(q == "x") {
            x
        }else {
            y
        }
        return if(q == "is") {
                if(str == steps.last()) {
                    32
                }else {
                    8
                }
            }else
            {

                // Each occurrence of the question letter in str is replaced by the computed value
                // before Rational grades it.
                Rational(a).check(str.replace(q, a.toString()), isLast)

        }
    }

    constructor(x0: Double = 0.0, y0: Double = 0.0, x: Double = 0.0, y: Double = 0.0, a : Double =
        0.0, q : String = "a") {
        this.x0 = x0
        this.y0 = y0
        this.x = x
        this.y = y
        this.a = a
        this.q = q
    }

    constructor(string: String) : this() {
        this.steps.isEquation = false
        val parameters = string.split(',')
        for(parameter in parameters) {
            val splitted = parameter.split('=')
            when(splitted[0]) {
                "q" -> this.q = splitted[1]
                "a" -> this.a = splitted[1].toDouble()
                "x" -> this.x = splitted[1].toDouble()
                "y" -> this.y = splitted[1].toDouble()
                "x0" -> this.x0 = splitted[1].toDouble()
                "y0" -> this.y0 = splitted[1].toDouble()
                "x1" -> this.x1 = splitted[1].toDouble()
                "y1" -> this.y1 = splitted[1].toDouble()
            }
        }
        this.steps.name = q
        getAnswer()
    }


    companion object {
        fun random(level: Int, isPair : Boolean = false) : String{
            // a falls in 2..17 and b in 2..7, c in b+1..b+3, and d in b+3..b+5.
            val a = (Math.random()*15+2).roundToInt()
            val b = (Math.random()*5+2).roundToInt()
            val c = (Math.random()*2+1).roundToInt() + b
            val d = (Math.random()*2+3).roundToInt() + b
            return when(level) {
                1 -> {
                    "x0=$b,x1=$c,x=$d,y0=${b*a},y1=${c*a},y=${d*a + c*Math.random().roundToInt()},q=is"
                }
                2 -> {
                    "x0=$b,x1=$c,x=$d,y0=${b*a},y1=${c*a},y=${d*a},q=a"
                }
                3 -> {
                    "x0=$b,x=$c,y0=${b*a},y=${c*a},q=${if(Math.random() > 0.5) "x" else "y"}"
                }
                4 -> {
                    val y = (b*a).toDouble()
                   "y0=$b,x0=${y * 10.0.pow(2+(Math.random() *3).roundToInt())},q=a"
                }
                5 -> {
                    "x0=$b,y0=${b*a},x=1,q=y"
                }
                6 -> {
                    "x0=$b,x=$c,y0=${b*a*5},y=${c*a*5},q=${if(isPair) "x" else "y"}"
                }
                else -> ""
            }
        }
    }

}
