/*
 * Evaluates arithmetic expressions written as text over a value type set by a seed value (Int,
 * Double, Fraction, Root or Roots), and records each intermediate expression in steps. getResult
 * replaces the innermost parenthesized group with an ID such as I1, evaluating that group in a
 * nested Calc that gets a copy of the ID table, then evaluates the flat remainder with simpleOp.
 * simpleOp splits the text into operands and operators, parses each operand into the seed's type,
 * and folds the leftmost highest-precedence operator until one value remains. The generic plus,
 * minus, times and div extensions choose the arithmetic by the receiver's runtime type and convert
 * the other side to match, and pow does the same for powers. A companion builds random practice
 * expressions by level.
 */
package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.classes.Fraction.Companion.deleteSpaces
import dz.badis.tech.ostadi.classes.Unknowns.Companion.deleteOperator

/**
 * With the no-argument constructor there is no I0 seed, so parsing any operand in simpleOp falls
 * to the else branch and throws "not Valid".
 */
class Calc<E> {
    var expression = ""
    /**
     * Maps "I0" to the seed, "I<n>" to parsed operands and group results, and "result" to the
     * running value of simpleOp.
     */
    private val results = HashMap<String, E?>()
    val steps = Unknowns.Steps()
    constructor()
    /**
     * constractor
     * @param a the expression of math to calc
     * @param element this element the result add to expression (initial value)
     */
    constructor(a: String, element: E) {
        expression = deleteSpaces(a)
        results["I0"] = element
        // The spaceless text is recorded as the first step before deleteOperator rewrites it.
        steps.add(expression)
        expression = deleteOperator(expression)
    }


    /**
     * Linear scan for the smallest element; the list must not be empty, since element 0 is read
     * first.
     */
    fun min(arrayList: ArrayList<Int>): Int {
        var min = arrayList[0]
        arrayList.indices.forEach{
            if (min > arrayList[it]) {
                min = arrayList[it]
            }
        }
        return min
    }

    fun pow(a:E?,power: E?): E? {
        // A one-element Roots exponent is unwrapped to its single Root, so it can take the Root
        // branches below.
        var b = power
        if (b is Roots && b.size == 1){
            b = b[0] as E
        }
        // Plain numbers: both Double uses Math.pow, both Int also uses Math.pow and truncates, so
        // 2^-1 gives 0.5 and then 0; any other pair of types throws.
        return (if (a !is Roots && b !is Roots && a !is Root && b !is Root) {
            if (a is Double && b is Double)
                Math.pow(a, b) as E
            else if (a is Int && b is Int)
                Math.pow(a.toDouble(), b.toDouble()).toInt() as E
            else throw Exception("not valid power")
        }else if (a !is Roots && b !is Roots){
            // Here at least one side is a Root, and both are rebuilt from their text as Root
            // values.
            val rootA = Root(a.toString())
            val rootB = Root(b.toString())
            if (rootB.toDouble()%1.0==.0){
                rootA.pow(rootB.toDouble().toInt())
            }else if (rootB.b == 1.toLong()){
                val f = Root("√$a")
                f.rootDegree = rootB.a.den.toInt()
                f.pow(rootB.a.nom.toInt())
            }else rootA.pow(rootB.toDouble())
        }else {
            // A Roots on either side: both are rebuilt as Roots, and a whole exponent takes the
            // Int overload of pow.
            if (Roots(b.toString()).toDouble()%1.0==.0){
                Roots(a.toString()).pow(Roots(b.toString()).toDouble().toInt())
            }else Roots(a.toString()).pow(Roots(b.toString()).toDouble())
        }) as E?
    }

    /**
     * to find a name of ID
     * @sample I0
     * @sample I1
     * @sample I2
     * @return new ID
     */
    private fun findId(): String {
        // Returns the smallest free index, so an ID removed after a fold is reused: with I0, I1
        // and I3 present the result is I2.
        var i = 0
        while (results.containsKey("I$i")) {
            i++
        }
        return "I$i"
    }

    /**
     * get the result of expression
     * @return the result of expression
     */
    @SuppressWarnings("regex")
    fun getResult(): Any {
        // Matches as long as some parenthesized group contains no further parentheses.
        val regex = "(.*)\\(([^()]+)\\)(.*)".toRegex()
        while (regex.matches(expression)) {
            val id = findId()
            // Takes the contents of the first innermost group: for "2*(3+(4-1))" this yields
            // "4-1", and the next line's replacement turns the text into "2*(3+I1)", then "2*I2"
            // on the following pass.
            val inParentheses = "[^)]*\\(([^()]+)\\).*".toRegex().replaceFirst(expression, "$1")
            // The nested Calc gets the same seed, so the group's operands parse to the same type
            // as the outer ones, and this table, so an inner group's ID it holds is read.
            val calc: Calc<E?> = Calc(inParentheses, results["I0"]!!)
            // The copy lets the group refer to IDs made by earlier passes; the steps the nested
            // Calc records stay in its own list.
            calc.results.putAll(results)
            // The new ID comes from this table, so the nested Calc's own IDs never collide with
            // it.
            results[id] = calc.simpleOp() as E
            expression = "\\(([^()]+)\\)".toRegex().replaceFirst(expression, id)
        }
        // An expression equal to "error" is returned as that string without evaluation.
        if (expression == "error"){
            return expression
        }
        return simpleOp()
    }

    /**
     * calc am expression of simple
     */
    private fun simpleOp(a:String=expression): Any {
        // A sign after "/" moves in front of the numerator ("6/-2" becomes "-6/2"), then doubled
        // signs collapse ("--" and "++" to "+", "+-" and "-+" to "-"), and a negated ID ("-I1",
        // "2*-I1") is read as -1 times it.
        val expression = a.replace("(\\d+\\.?\\d*)/([+\\-])".toRegex(),"$2$1/")
            .replace("(--)|(\\+\\+)".toRegex(),"+")
            .replace("(\\+-)|(-\\+)".toRegex(),"-")
            .replace("(^|[*×])-(I\\d+)".toRegex(),"$1-1*$2")
        // A leading sign is stripped before splitting and put back on the first operand, so "-3+4"
        // gives ["-3","4"] with no empty first token. A sign right after an operator stays on its
        // operand, so "2*-3" gives ["2","-3"].
        val tempList: List<String> = if (expression[0] in charArrayOf('-', '+')) {
            val temp = expression.removeRange(0, 1).split("\\s*(?<![+\\-*×/÷^])[+\\-*×/÷^]\\s*".toRegex()).toMutableList()
            temp[0] = expression[0].toString() + temp[0]
            temp
        } else expression.split("\\s*(?<![+\\-*×/÷^])[+\\-*×/÷^]\\s*".toRegex())
        // When the expression is first*I1 and I1 holds a two-element Roots, it is rebuilt as
        // first*r0+r1*first and evaluated again.
        if (expression == tempList[0] + "*I1" && results["I1"] is Roots && (results["I1"] as Roots).size == 2) {
            return simpleOp(
                deleteOperator(
                    tempList[0] + "*" + (results["I1"] as Roots)[0] + "+"
                            + (results["I1"] as Roots)[1] + "*" + tempList[0]
                )
            )
        }
        val numList = ArrayList<String>()
        val operationList = ArrayList<Char>()
        val operationPriority = ArrayList<Int>()
        for (i in tempList) {
            // An operand containing an ID is cut to that ID and its stored value's text
            // substituted; with I2 holding 5, the token "I2" gives value "5", and "3" passes
            // through unchanged.
            val v = i.replace("(.*)(I\\d+)".toRegex(), "$2")
            val value = i.replace("I\\d+".toRegex(), (results[v]).toString())
            val s = findId()
            // Each operand text that is not itself a key is parsed into a fresh ID, so stored
            // group results are re-read from their text too.
            if (!results.containsKey(value)) {
                numList.add(s)
                // The seed's runtime type fixes the parse: with a Fraction seed, "3" becomes
                // Fraction("3").
                results[s]  = when (results["I0"]) {
                    is Roots -> Roots(value) as E;
                    is Root -> Root(value) as E
                    is Fraction -> Fraction(value) as E;
                    is Double -> value.toDouble() as E
                    is Int -> value.toInt() as E
                    else -> throw Exception("not Valid")
                }
            } else {
                // The text is already a key in the table, so it is used as the operand's ID
                // directly.
                numList.add(value)
            }
        }

        // With no operator the loop never runs, so the value returned is the first operand's.
        results["result"] = results[numList[0]]
        // the first character is skipped: it is the sign of the first number
        (1 until expression.length).forEach {
            // A sign right after another operator belongs to the next operand, matching the
            // split's lookbehind, so n operands always pair with n-1 operators.
            if (expression[it] in listOf('+', '-', '*', '×', '/', '^', '÷') && expression[it - 1] !in listOf('+', '-', '*', '×', '/', '^', '÷')) {
                operationList.add(expression[it])
                // A lower number binds tighter: ^ is 1, multiplication and division 2, addition
                // and subtraction 3.
                when (expression[it]) {
                    '+' -> operationPriority.add(3)
                    '-' -> operationPriority.add(3)
                    in listOf('×', '*') -> operationPriority.add(2)
                    in listOf('/', '÷') -> operationPriority.add(2)
                    '^' -> operationPriority.add(1)
                    else -> operationPriority.add(0)
                }
            }
        }
        saveSteps(numList, operationList, true)
        while (operationList.size > 0) {
            // indexOf returns the first minimum, so equal precedence folds left to right: "2+3*4"
            // folds 3*4 to 12 first, then 2+12 gives 14, and "2^3^2" gives (2^3)^2 = 64.
            var opIndex = operationPriority.indexOf(min(operationPriority))

            var str = ""
            when (operationList[opIndex]) {
                '+' -> {
                    results["result"] = plus(results[numList[opIndex]], results[numList[opIndex + 1]]) as E
                    if (results["I0"] is Root) {
                        val l: Root = results[numList[opIndex]].toRoot()
                        val r: Root = results[numList[opIndex + 1]].toRoot()
                        // The next operator and operand text are appended to the step only when a
                        // third operand exists after this pair.
                        if (!(operationList.size <= 1 || numList.size <= opIndex + 2)) {
                            str = operationList[opIndex + 1].toString() + results[numList[opIndex + 2]].toString()
                        }
                        steps.add("(${l.a}+${r.a})√(${l.b})$str")
                    }
                }
                '-' -> {
                    results["result"] = minus(results[numList[opIndex]], results[numList[opIndex + 1]]) as E
                    if (results["I0"] is Root) {
                        val l: Root = results[numList[opIndex]].toRoot()
                        val r: Root = results[numList[opIndex + 1]].toRoot()
                        if (!(operationList.size <= 1 || numList.size <= opIndex + 2)) {
                            str = operationList[opIndex + 1].toString() + results[numList[opIndex + 2]].toString()
                        }
                        steps.add("(${l.a}-${r.a})√(${l.b})$str")
                    }
                }
                '*','×' -> {
                    results["result"] = times(results[numList[opIndex]], results[numList[opIndex + 1]]) as E
                    if (results["I0"] is Root) {
                        val l: Root = results[numList[opIndex]].toRoot()
                        val r: Root = results[numList[opIndex + 1]].toRoot()
                        if (!(operationList.size <= 1 || numList.size <= opIndex + 2)) {
                            str = operationList[opIndex + 1].toString() + results[numList[opIndex + 2]].toString()
                        }
                        steps.add("(${l.a}*${r.a})√(${l.b}*${r.b})$str")
                    }
                }
                '/','÷' -> {
                    results["result"] = div(results[numList[opIndex]], results[numList[opIndex + 1]]) as E
                    if (results["I0"] is Root || results["I0"] is Roots) {
                        val l: Root = results[numList[opIndex]].toRoot()
                        val r: Root = results[numList[opIndex + 1]].toRoot()
                        // A rationalizing step, multiplying by √ of the divisor's b, is recorded
                        // only when that b is neither 1 nor equal to the dividend's b.
                        if (!(r.b == 1L || r.b == l.b)) {
                            steps.add("(${l.a}" + (if (l.b!=1.toLong())"√${l.b}" else "")+"" +
                                    "*√${r.b})/(${r.a}√${r.b}*√${r.b})")
                        }
                    }

                }
                '^'-> results["result"] = pow(results[numList[opIndex]], results[numList[opIndex + 1]])
                else -> {
                    break
                }
            }

            // The result overwrites the left operand's slot and the right operand is dropped from
            // the table, both lists and the priorities, keeping all index positions aligned.
            results[numList[opIndex]] = results["result"]
            results.remove(numList[opIndex + 1])
            numList.removeAt(opIndex + 1)
            operationList.removeAt(opIndex)
            operationPriority.removeAt(opIndex)
            saveSteps(numList, operationList, false)
        }
        // The final value closes the step list; both !! rely on "result" having been set from the
        // first operand.
        steps.add(results["result"]!!.toString())
        return results["result"]!!
    }

    /**
     * for steps of calculation
     */
    private fun saveSteps(numList: ArrayList<String>, opList: ArrayList<Char>, isRoot: Boolean) {
        // The first call, with isRoot true and a Roots seed, writes three lines built from each
        // operand's Root steps; every other call writes the current expression once.
        when {
            (results["I0"] is Roots) && isRoot -> {
                // Operands that are neither Root nor Roots are left out of these three lines
                // together with their operators.
                for (j in 0..2) {
                    var s = (results[numList[0]].toRoot()).steps[j]
                    opList.indices.forEach {
                        if (results[numList[it + 1]] is Root || results[numList[it + 1]] is Roots) {
                            s += opList[it].toString() + (results[numList[it + 1]].toRoot()).steps[j]
                        }
                    }
                    steps.add(s)
                }
            }
            else -> {
                // A divisor after '/' is wrapped in parentheses, so 6/2+1 is written "6/(2)+1";
                // '÷' is written without them.
                var str: String = results[numList[0]].toString()
                opList.indices.forEach {
                    str += when (opList[it]) {
                        '/' -> opList[it].toString() + "(" + results[numList[it + 1]].toString() + ")"
                        else -> opList[it].toString() + results[numList[it + 1]].toString()
                    }
                }
                steps.add(str)
            }
        }
    }

    /**
     * to random level of expression
     */
    companion object {
        /**
         * Operands are drawn as 1 to 80, 1 to 70, 1 to 70 and 1 to 60.
         */
        fun random(level:Int):String{
            val operation = arrayListOf('+','-','*','×','/','÷')
            val min = (Math.random()*80).toInt()+1
            val mid1 = (Math.random()*70).toInt()+1
            val mid2 = (Math.random()*70).toInt()+1
            val max = (Math.random()*60).toInt()+1
            // Levels 1 and 2 choose operators from index 0 to 2 (+, -, *), level 3 from + and -,
            // level 4 from the first four; any other level is passed to Roots.random as level
            // minus 6.
            return when(level){
                1-> "$min"+ operation[(Math.random()*3).toInt()]+"$mid1"+ operation[(Math.random()*3).toInt()]+"$mid2"+ operation[(Math.random()*3).toInt()]+"$max"
                2->"("+"$min"+ operation[(Math.random()*3).toInt()]+"$mid2)"+ operation[(Math.random()*3).toInt()]+"($max"+ operation[(Math.random()*3).toInt()]+"$mid1)"
                3->Fraction.randomF().toString()+operation[(Math.random()*2).toInt()]+ Fraction.randomF()
                4->{
                    // Level 4 chooses with equal odds between two random fractions and two
                    // parenthesized pairs whose last operand is a fraction.
                    if ((Math.random()*2).toInt() == 0){
                        ""+ Fraction.randomF()+operation[(Math.random()*4).toInt()]+ Fraction.randomF()
                    }else{
                        "("+"$min"+ operation[(Math.random()*3).toInt()]+"$mid2)"+ operation[(Math.random()*4).toInt()]+"($max"+ operation[(Math.random()*3).toInt()]+Fraction.randomF()+")"
                    }
                }
                else-> Roots.random(level-6)
            }
        }
    }
}

// The operand type of the receiver decides how the argument is converted.
operator fun <E> E.plus(e: E): E {

    // Roots and Root receivers both end in Roots addition, a Root being wrapped first; a Fraction
    // receiver converts the argument to Fraction, Int through Long.
    return when {
        this is Roots -> {
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (this.plus(s2)) as E

        }
        this is Root -> {
            val s1 = Roots(this)
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (s1.plus(s2)) as E

        }
        this is Fraction -> {
            val s2 = when (e) {
                is Fraction -> e
                is Double -> Fraction(e)
                is Int -> Fraction(e.toLong())
                else -> Fraction(e.toString())
            }
            (this.plus(s2)) as E
        }
        // Reached only when the receiver is not Roots, Root or Fraction; either side being Double
        // gives Double, so Int 2 plus Double 0.5 gives 2.5, both read back from their text.
        this is Double || e is Double -> {

            (this.toString().toDouble() + e.toString()
                .toDouble()) as E
        }

        // Both sides are read from their text as Int.
        this is Int || e is Int -> {

            (this.toString().toInt() + e.toString()
                .toInt()) as E
        }


        else -> {
            // Any other pair of types, such as two Longs, throws.
            throw Exception("not valid plus")
        }
    }
}
/**
 * Follows the same type dispatch as plus, with subtraction.
 */
operator fun <E> E.minus(e: E): E {

    return when {
        this is Roots -> {
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (this.minus(s2)) as E

        }
        this is Root -> {
            val s1 = Roots(this)
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (s1.minus(s2)) as E

        }
        this is Fraction -> {
            val s2 = when (e) {
                is Fraction -> e
                is Double -> Fraction(e)
                is Int -> Fraction(e.toLong())
                else -> Fraction(e.toString())
            }
            (this.minus(s2)) as E
        }
        this is Double || e is Double -> {

            (this.toString().toDouble() - e.toString()
                .toDouble()) as E
        }

        this is Int || e is Int -> {

            (this.toString().toInt() - e.toString()
                .toInt()) as E
        }


        else -> {
            throw Exception("not valid minus")
        }
    }
}
/**
 * Same dispatch as plus, with multiplication; only this receiver is nullable.
 */
operator fun <E> E?.times(e: E): E {

    return when {
        this is Roots -> {
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (this.times(s2)) as E

        }
        this is Root -> {
            val s1 = Roots(this)
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (s1.times(s2)) as E

        }
        this is Fraction -> {
            val s2 = when (e) {
                is Fraction -> e
                is Double -> Fraction(e)
                is Int -> Fraction(e.toLong())
                else -> Fraction(e.toString())
            }
            (this.times(s2)) as E
        }
        this is Double || e is Double -> {

            (this.toString().toDouble() * e.toString()
                .toDouble()) as E
        }

        this is Int || e is Int -> {

            (this.toString().toInt() * e.toString()
                .toInt()) as E
        }


        else -> {
            throw Exception("not valid times")
        }
    }
}
/**
 * Converts a number to a Root built with 1 as its second argument; an Int is widened to Long
 * first.
 */
fun <E> E.toRoot(): Root {

    // For a Roots, only its first term that is not zero is returned, as its text leaves zero terms
    // out; a Roots of zeros gives its first term, and an empty one (zero) gives Root("0").
    return when (this) {
        is Fraction -> {

            Root(this, 1)
        }
        is Root -> {

            (this )
        }
        is Double -> {

            (Root(this, 1.0) )
        }
        is Int -> {

            (Root(this.toLong(), 1) )
        }
        is Long -> {

            (Root(this, 1) )
        }
        is Roots -> {

            (firstOrNull { it.a.toDouble() != 0.0 && it.b != 0L } ?: firstOrNull() ?: Root("0"))
        }

        else -> {
            // Any other type, null included, gives Root(0).
            Root(0)
        }
    }
}
/**
 * Delegates to the top-level toRoots function with the receiver as its argument.
 */
fun Any?.toRoots(): Roots = toRoots(this)
/**
 * Same dispatch as plus, with division.
 */
operator fun <E> E.div(e: E): E {

    return when {
        this is Roots -> {
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (this.div(s2)) as E

        }
        this is Root -> {
            val s1 = Roots(this)
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (s1.div(s2)) as E

        }
        this is Fraction -> {
            val s2 = when (e) {
                is Fraction -> e
                is Double -> Fraction(e)
                is Int -> Fraction(e.toLong())
                else -> Fraction(e.toString())
            }
            (this.div(s2)) as E
        }
        this is Double || e is Double -> {

            (this.toString().toDouble() / e.toString()
                .toDouble()) as E
        }

        // Int division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
        this is Int || e is Int -> {

            (this.toString().toInt() / e.toString()
                .toInt()) as E
        }


        else -> {
            throw Exception("not valid div")
        }
    }
}
