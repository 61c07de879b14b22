package dz.badis.tech.ostadi.classes

import android.annotation.SuppressLint
import dz.badis.tech.ostadi.classes.Fraction.Companion.deleteSpaces
import dz.badis.tech.ostadi.classes.Unknowns.Companion.deleteOperator
import kotlin.math.sqrt

/**
 * All work happens in init. element serves as both type witness and sample value. iE1 is the
 * placeholder table shared with nested instances, so a caller normally passes it empty; then
 * placeholder I<n> maps to iE1[n].
 */
class CalcV2<E>(expression: String,val element :E,iE1:ArrayList<E> = ArrayList(),withSteps:Boolean= true) {
    /**
     * Holds the original expression first, then one string per evaluation step; steps from nested
     * calculators are merged in without their first entry.
     */
    val steps = Unknowns.Steps()
     /**
      * Ends as the value of the whole expression; until init finishes it equals element.
      */
     var result:Any
    /**
     * Initialize the calculator
     */
    init{
        steps.add(expression,element !is Rational)
        // This must be set before getElement runs, because from() and getValue() read result to
        // choose the parse type, so every operand is built in element's class.
        this.result = element as Any


        /**
         * remove * between a digit and (
         */
        var clearEl =  "(\\d)\\*(\\()".toRegex().replace(expression,"$1$2")
        /**
         * delete spaces and operators
         */
        clearEl=deleteOperator(deleteSpaces(clearEl))
        /**
         * replace *-2.2 by *(-2.2)
         */
        clearEl = "(\\*)([\\-+]\\d+\\.?\\d*)".toRegex().replace(clearEl,"$1($2)")
        /**
         * add * sign
         */
        while(".*[\\d)x-z][x-z(].*".toRegex().matches(clearEl)){
            // The loop repeats because one pass of non-overlapping replacements can leave new
            // adjacent pairs. For example, "2xy" becomes "2*xy" on the first pass and "2*x*y" on
            // the next; only the letters x to z count as unknowns.
            clearEl = deleteSpaces(clearEl)
            clearEl = "([\\d)x-z])([(])".toRegex().replace(clearEl,"$1*$2")
            clearEl = "([\\dx-z])([x-z])".toRegex().replace(clearEl,"$1*$2")
            clearEl = "([x-z])(\\d)".toRegex().replace(clearEl,"$1*$2")
        }
        // iter[n] keeps the raw text of the parenthesis that placeholder I<n> replaced, and iE1
        // receives the matching values in the same order.
        val iter = ArrayList<String>()
        /**
         * calculate the inside of parenthesis
         */
        var i = 0
        while (clearEl.contains('(')){
            // The leading .* is greedy, so this picks the last innermost group, and the next line
            // replaces that same group. For example, "2*(3+(4-1))" yields iter[0]="4-1" and
            // "2*(3+I0)", then iter[1]="3+I0" and "2*I1".
            iter.add(".*\\(([^()]+)\\).*".toRegex().replace(clearEl,"$1"))
            clearEl = "(.*)(\\([^()]+\\))(.*)".toRegex().replace(clearEl,"$1I$i$3")
            // true when the inside of the parenthesis can be read as a single element
            val isOneOperand = if (element is Fraction) !"[+\\-*^]".toRegex().containsMatchIn(iter[i])
                     else !"[+\\-*/÷^]".toRegex().containsMatchIn(iter[i])
            // When the inside is a single operand, it is parsed directly instead of being
            // evaluated by a nested calculator.
            // A parenthesis that holds only an earlier placeholder, e.g. "((-15))", is that value.
            if("I\\d+".toRegex().matches(iter[i]))iE1.add(iE1[iter[i].substring(1).toInt()])
            else if(element is Fraction && isOneOperand)iE1.add(Fraction(iter[i]) as E)
            else if(element is Root && isOneOperand)iE1.add(Root(iter[i]) as E)
            else if(element is Rational && isOneOperand)iE1.add(Rational(iter[i],element.asType,element.format) as E)
            else if(element is Int && isOneOperand)iE1.add(iter[i].toInt() as E)
            else if(element is Unknown && isOneOperand)iE1.add(Unknown(iter[i]) as E)
            else if(element is Unknowns && isOneOperand)iE1.add(Unknowns(iter[i]) as E)
            else{
                // The nested calculator shares iE1, so placeholders inside these contents, such as
                // I0 in "3+I0", resolve to values computed earlier.
                val v = CalcV2(iter[i],element,iE1)
                iE1.add(v.result as E)
                if(withSteps){
                    // Each later step of the nested run is spliced into the current expression in
                    // place of I<i>, wrapped in parentheses. A step is kept only when no other
                    // placeholder remains, so recorded text never shows an I.
                    for ((t,st) in v.steps.withIndex()){
                        if(t==0)continue
                        var q = "(\\()I$i(\\))".toRegex().replace(clearEl,"($st)")
                        q = "I$i".toRegex().replace(q,"($st)")
                        if(!q.contains("I")) steps.add(q,v.result !is Rational)
                    }
                }
            }
            i++
        }
        /**
         * devide by + - * / ^
         */
        // A leading "-I0" (from "-(...)") is read as -1 times the placeholder.
        if (clearEl.startsWith("-I")) clearEl = "-1*" + clearEl.substring(1)
        // The first character is removed before splitting so that a leading sign is not taken as
        // an operator, and it is then put back on the first operand. For example, "-3+4" splits
        // into ["3","4"] and becomes ["-3","4"].
        val elements = clearEl.removeRange(0,1).toString().split("\\s*[+\\-*×/÷^]\\s*".toRegex()).toTypedArray()
        elements[0]=clearEl[0].toString() + elements[0]
        val iteratableElements = getElement(elements,iE1)
        // operators and operatorsLevel stay parallel, and operators[k] sits between operands k and
        // k+1. The scan below starts at index 1 for the same reason as the split: it skips a
        // leading sign.
        val operators = ArrayList<Char>()
        val operatorsLevel = ArrayList<Int>()
        for (op in 1 until clearEl.length){
            if(clearEl[op] in listOf('+', '-', '*', '×', '/', '÷', '^')) {
                operators.add(clearEl[op])
                // A lower level binds tighter: 1 for '^', 2 for multiplication and division, and 3
                // for addition and subtraction.
                if (clearEl[op] == '+') operatorsLevel.add(3)
                else if (clearEl[op] == '-') operatorsLevel.add(3)
                else if (clearEl[op] in listOf('×','*')) operatorsLevel.add(2)
                else if (clearEl[op] in listOf('/','÷')) operatorsLevel.add(2)
                else if (clearEl[op] == '^') operatorsLevel.add(1)
                else operatorsLevel.add(0)
            }
        }
        /**
         * start calculating
         */
        while (operators.size>0){
            // indexOf returns the first position of the lowest level, so operators of equal level,
            // including '^', are applied left to right. For example, "2+3*4^2" gives levels
            // [3,2,1], so it computes 4^2=16, then 3*16=48, then 2+48=50.
            val priority = operatorsLevel.indexOf(min(operatorsLevel))
            when(operators[priority]){
                in listOf('+') ->{
                    iteratableElements[priority] = plus(iteratableElements[priority], iteratableElements[priority+1])
                }
                in listOf('-') ->{
                    val difference = minus(iteratableElements[priority], iteratableElements[priority+1])
                    // For Rational with asType 1, an extra step rewrites "a-b" in the last step as
                    // "a+(-b)". This step is added whether or not withSteps is set.
                    if (element is Rational && element.asType==1) {
                        steps.add("${deleteSpaces(steps.last()).replace("${iteratableElements[priority]}-${iteratableElements[priority+1]}", "${iteratableElements[priority]}+${-(iteratableElements[priority+1] as Rational)}", false)}",false)
                    }
                    iteratableElements[priority] = difference
                }
                in listOf('*','×') ->{
                    iteratableElements[priority] = times(iteratableElements[priority], iteratableElements[priority+1])
                }
                in listOf('/','÷') ->{
                    val quotient = div(iteratableElements[priority], iteratableElements[priority+1])
                    // For fractions, an extra step shows the division as multiplication by the
                    // divisor with den and nom swapped, rewriting "(a)/(b)" in the last step. The
                    // step text is unchanged if that pattern is absent.
                    if(element is Fraction){
                        val f=iteratableElements[priority+1] as Fraction
                        steps.add("${deleteSpaces(steps.last()).replace("""(\(${iteratableElements[priority]}\))[/÷]\(${iteratableElements[priority + 1]}\)""".toRegex(),"$1 * (${f.den}/${f.nom})")}")
                    }
                    iteratableElements[priority] = quotient
                }
                in listOf('^') ->{
                    iteratableElements[priority] = pow(iteratableElements[priority], iteratableElements[priority+1])
                }
                else -> break
            }
            // Dropping the right operand and the operator keeps one more operand than operators.
            // operatorsLevel is trimmed only after the step string is built.
            iteratableElements.removeAt(priority+1)
            operators.removeAt(priority)
            // The step text rebuilds the remaining expression, wrapping multi-term Roots or
            // UnknownsV2 in parentheses so their inner signs do not read as outer operators. The
            // last operand is wrapped only while operators remain.
            var s = ""
            for ((t,n) in operators.withIndex()){
                s+= if ((iteratableElements[t] is Roots && (iteratableElements[t] as Roots).size > 1) || (iteratableElements[t] is UnknownsV2 && (iteratableElements[t] as UnknownsV2).size > 1)) {
                    "(${iteratableElements[t]})$n"
                } else{
                    "${iteratableElements[t]}$n"
                }
            }
            if(withSteps)
                steps.add("$s" + if(((iteratableElements.last() is Roots && (iteratableElements.last() as Roots).size > 1) || (iteratableElements.last() is UnknownsV2 && (iteratableElements.last() as UnknownsV2).size > 1)) && operators.size!=0) "(${iteratableElements.last()})" else "${iteratableElements.last()}",iteratableElements.last() !is Rational)
            operatorsLevel.removeAt(priority)
        }
        // Once every operator has been applied, one operand remains and replaces element as the
        // result.
        this.result = iteratableElements[0] as Any
    }
    /**
     * A linear scan for the smallest level. It reads index 0 without a check, so the list must be
     * non-empty; the loop above ensures this by running only while operators remain.
     */
    private fun min(arrayList: ArrayList<Int>): Int {
        var min = arrayList[0]
        for (i in 1 until arrayList.size) {
            if (min > arrayList[i]) min = arrayList[i]
        }
        return min
    }
    fun getValue(elementString: String):String{
        var res = elementString
        // Each a√b (a is 1 when left out) becomes its decimal value, e.g. "-2√4" gives "-4.0".
        if(elementString.contains('√') && result !is Root && result !is Roots)res = "(\\d+\\.?\\d*)?√(\\d+\\.?\\d*)".toRegex().replace(elementString){ ((it.groupValues[1].ifEmpty { "1" }).toDouble() * sqrt(it.groupValues[2].toDouble())).toString() }
        return res
    }
    /**
     * return an element from string of type E
     */
    fun from(element: String): E{
        // Dispatches on result, which still equals element during init. Rational operands copy
        // asType and format from element, and unlisted classes fall back to Double.
        return when (result) {
            is UnknownV2 -> UnknownV2(getValue(element))
            is Unknown -> Unknown(element)
            is Unknowns -> Unknowns(element)
            is Power -> Power(getValue(element))
            is Rational -> Rational(getValue(element),(this.element as Rational).asType,(this.element as Rational).format)
            is Complex -> Complex(element)
            is Root -> Root(element)
            is Fraction -> Fraction(getValue(element))
            is Roots -> Roots(element)
            is Int -> element.toInt()
            is Double -> element.toDouble()
            else -> element.toDouble()
        } as E
    }
    /**
     * get elements of type E from element string (Array)
     */
    private fun getElement(elementsString: Array<String>,iE:ArrayList<E>): ArrayList<E> {
        val elements: ArrayList<E> = ArrayList()
        for(el in elementsString){
            if(!el.contains('I'))elements.add(from(el))
            else if(el.contains('√')) {
                // Removes everything up to and including the character after '√', which is 'I',
                // leaving the index; for example, "2√I3" leaves "3". The placeholder is then
                // replaced with the text of its stored value.
                val l = el.removeRange(0..el.indexOf('√') + 1).toString().toInt()
                //√I0
                println(el.replace("I$l",iE[l].toString()))
                // Root and Roots keep the radical as a Root, while other types go through from(),
                // where getValue may turn it into a decimal.
                if (result is Root || result is Roots)
                    elements.add(Root(el.replace("I$l",iE[l].toString())) as E)
                else elements.add(from(el.replace("I$l",iE[l].toString())))
            }
            else
                // The index follows 'I', so a leading "+" (from "+(...)", read as "+I0") is skipped.
                elements.add(iE[el.substringAfter('I').toInt()])
        }
        return elements
    }
}

/**
 * Converts the supported numeric classes to Double for use as exponents and in whole-number
 * checks; any other value gives 0.0.
 */
fun <E> toDouble(value: E): Double {
    return when (value) {
        is Int -> value.toDouble()
        is Double -> value
        is String -> value.toDouble()
        is Roots -> value.toDouble()
        is Root -> value.toDouble()
        is UnknownV2 -> value.toDouble()
        is Fraction -> value.toDouble()
        is Rational -> value.toDouble()
        is Power -> value.toDouble()
        is Complex -> toDouble(value)
        else -> {
            0.0
        }
    }
}

/**
 * Dispatch goes on the left operand first. Complex, Rational and Power cast the right operand to
 * the same class, while a Roots on either side lifts the other operand with toRoots. Int and
 * Double combine only with their own class, so mixing Int and Double reaches the exception.
 */
internal fun <E> plus(lhs: E, e: E): E {
    return when {
        lhs is Complex -> {
            lhs + e as Complex
        }
        lhs is Rational -> {
            lhs + e as Rational
        }
        lhs is Power -> {
            lhs + e as Power
        }
        lhs is UnknownV2 && e is UnknownV2 -> {
            lhs + e
        }
        lhs is UnknownV2 && e is UnknownsV2 -> {
            UnknownsV2(lhs) + e
        }
        lhs is UnknownsV2 && e is UnknownV2 -> {
            lhs + e
        }
        lhs is UnknownsV2 && e is UnknownsV2 -> {
            lhs + e
        }
        lhs is Roots -> {
            lhs + toRoots(e)
        }
        // The Roots operand is placed on the left so that Roots.plus can be called with the
        // converted other operand.
        e is Roots -> {
            e + toRoots(lhs)
        }
        lhs is Root -> {
            lhs + e as Root
        }
        lhs is Fraction -> {
            lhs + e as Fraction
        }
        lhs is Double && e is Double -> {
            lhs + e
        }
        lhs is Int && e is Int -> {
            lhs + e
        }
        else -> {
            throw Exception("not valid plus")
        }
    } as E
}

/**
 * Uses the same dispatch as plus. When only the right side is Roots, the converted left operand
 * stays on the left, since the order of subtraction matters.
 */
internal fun <E> minus(lhs: E, e: E): E {
    return when {
        lhs is Complex -> {
            lhs - e as Complex
        }
        lhs is Rational -> {
            lhs - e as Rational
        }
        lhs is Power -> {
            lhs - e as Power
        }
        lhs is UnknownV2 && e is UnknownV2 -> {
            lhs - e
        }
        lhs is UnknownV2 && e is UnknownsV2 -> {
            UnknownsV2(lhs) - e
        }
        lhs is UnknownsV2 && e is UnknownV2 -> {
            lhs - e
        }
        lhs is UnknownsV2 && e is UnknownsV2 -> {
            lhs - e
        }
        lhs is Roots -> {
            lhs - toRoots(e)
        }
        e is Roots -> {
            toRoots(lhs) - e
        }
        lhs is Root -> {
            lhs - e as Root
        }
        lhs is Fraction -> {
            lhs - e as Fraction
        }
        lhs is Double && e is Double -> {
            lhs - e
        }
        lhs is Int && e is Int -> {
            lhs - e
        }
        else -> {
            throw Exception("not valid minus")
        }
    } as E
}

/**
 * Uses the same dispatch order as plus, including putting Roots on the left when only the right
 * operand is Roots.
 */
internal fun <E> times(lhs: E, e: E): E {
    return when {
        lhs is Complex -> {
            lhs * e as Complex
        }
        lhs is Rational -> {
            lhs * e as Rational
        }
        lhs is Power -> {
            lhs * e as Power
        }
        lhs is UnknownV2 && e is UnknownV2 -> {
            lhs * e
        }
        lhs is UnknownV2 && e is UnknownsV2 -> {
            UnknownsV2(lhs) * e
        }
        lhs is UnknownsV2 && e is UnknownV2 -> {
            lhs * e
        }
        lhs is UnknownsV2 && e is UnknownsV2 -> {
            lhs * e
        }
        lhs is Roots -> {
            lhs * toRoots(e)
        }
        e is Roots -> {
            e * toRoots(lhs)
        }
        lhs is Root -> {
            lhs * e as Root
        }
        lhs is Fraction -> {
            lhs * e as Fraction
        }
        lhs is Double && e is Double -> {
            lhs * e
        }
        lhs is Int && e is Int -> {
            lhs * e
        }
        else -> {
            throw Exception("not valid times")
        }
    } as E
}

/**
 * Uses the same dispatch as minus, keeping the dividend on the left when only the divisor is
 * Roots.
 */
internal fun <E> div(lhs: E, e: E): E {
    return when {
        lhs is Complex -> {
            lhs / e as Complex
        }
        lhs is Rational -> {
            lhs / e as Rational
        }
        lhs is Power -> {
            lhs / e as Power
        }
        lhs is UnknownV2 && e is UnknownV2 -> {
            lhs / e
        }
        lhs is UnknownV2 && e is UnknownsV2 -> {
            UnknownsV2(lhs) / e
        }
        lhs is UnknownsV2 && e is UnknownV2 -> {
            lhs / e
        }
        lhs is UnknownsV2 && e is UnknownsV2 -> {
            lhs / e
        }
        lhs is Roots -> {
            lhs / toRoots(e)
        }
        e is Roots -> {
            toRoots(lhs) / e
        }
        lhs is Root -> {
            lhs / e as Root
        }
        lhs is Fraction -> {
            lhs / e as Fraction
        }
        lhs is Double && e is Double -> {
            lhs / e
        }
        // Integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3, and a zero
        // divisor throws ArithmeticException.
        lhs is Int && e is Int -> {
            lhs / e
        }
        else -> {
            throw Exception("not valid div")
        }
    } as E
}

internal fun <E> pow(base: E, any: E): E {
    return when (base) {
        // Only whole values are raised here; anything else is returned unchanged
        is UnknownsV2 -> {
            // The whole-number test is on the base's value, and the exponent is truncated to Int.
            if (base.toDouble() % 1 == 0.0) base.pow(toDouble(any).toInt()) as E
            else base
        }
        is Complex -> {
            if (toDouble(base) % 1 == 0.0) pow(
                base,
                toDouble(any).toInt()
            ) as E
            else base
        }
        is Roots -> {
            base.pow(toDouble(any)) as E
        }
        is Root -> {
            // A whole exponent such as 2.0 uses the Int overload, and any other exponent such as
            // 0.5 uses the Double overload.
            if (toDouble(any) % 1 == 0.0) base.pow(toDouble(any).toInt()) as E
            else base.pow(toDouble(any)) as E
        }
        is UnknownV2 -> {
            // The exponent must itself be UnknownV2 here, otherwise the cast throws
            // ClassCastException.
            base.pow((any as UnknownV2).toDouble()) as E
        }
        is Fraction -> {
            base.power(toDouble(any)) as E
        }
        is Rational -> {
            base.power(toDouble(any)) as E
        }
        is Power -> {
            // The exponent is truncated to Int, so 2.9 acts as 2.
            base.power(toDouble(any).toInt()) as E
        }
        is Int -> {
            // The Double result is truncated, so 2^-1 gives 0.5 and then 0, and 2^0.5 gives 1.
            Math.pow(base.toDouble(), toDouble(any)).toInt() as E
        }
        is Double -> {
            Math.pow(base, toDouble(any)) as E
        }

        else -> {
            base
        }
    }
}

/**
 * Wraps a plain value as a one-term Roots so it can be combined with Roots operands. A Roots is
 * returned unchanged, and other classes give an empty Roots().
 */
fun <E> toRoots(value: E): Roots {
    return when (value) {
        is Int -> Roots(Root(value.toLong(), 1))
        is Long -> Roots(Root(value, 1))
        is Double -> Roots(Root(value, 1.0))
        is Fraction -> Roots(Root(value, 1))
        is Root -> Roots(value)
        is Roots -> value
        else -> {
            Roots()
        }
    }
}

/**
 * Rounds to the given number of decimals using the default locale. For example, 3.14159 with 2
 * digits gives "3.14", or "3,14" where the locale uses a comma.
 */
@SuppressLint("DefaultLocale")
fun format(value: Double, digits: Int): String {
    return String.format("%." + digits + "f", value)
}

// Drops leading zeros and, for decimals, trailing zeros
fun deleteZeros(text: String): String {
    // Holds the indices to drop; duplicate entries are harmless because only membership is tested.
    val listOfError: MutableList<Int> = arrayListOf()
    // Leading zeros are dropped only when the second character is not '.', so "0.5" keeps its
    // zero. Because this reads text[0] and text[1], an empty string or a lone "0" throws.
    if (text[0] == '0' && text[1] != '.') {
        listOfError.add(0)
        for ((i) in text.withIndex()) if (text[i] == '0') listOfError.add(i) else break
    }
    // Trailing zeros are removed only from text containing a '.'. For example, "007.500" gives
    // "7.5", "2.000" gives "2." and "100" stays unchanged.
    if (text.contains('.')) for (i in text.length - 1 downTo 0) if (text[i] == '0') listOfError.add(i) else break
    var result = ""
    // Rebuilds the string from the characters whose indices were not marked.
    for (i in text.indices) if (i !in listOfError) result = "${result}${text[i]}"
    return result
}
