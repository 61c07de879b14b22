package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.classes.Fraction.Companion.deleteSpaces
import dz.badis.tech.ostadi.classes.Unknowns.Companion.deleteOperator
import kotlin.math.sqrt

class CalcV2<E>(string1: String,val element :E,iE1:ArrayList<E> = ArrayList(),withSteps:Boolean= true) {
    val steps = Unknowns.Steps()
     var result:Any
    /**
     * Initialize the calculator
     */
    init{
        steps.add(string1,element !is Rational)
        // result starts as element so that from() and getValue() can pick the target type by its
        // class before anything has been computed.
        this.result = element as Any


        /**
         * remove * between a digit and (
         */
        var clearEl =  "(\\d)\\*(\\()".toRegex().replace(string1,"$1$2")
        /**
         * delete spaces and operators
         */
        clearEl=clearEl.deleteSpaces().deleteOperator()
        /**
         * replace *-2.2 by *(-2.2)
         */
        clearEl = "(\\*)([\\-+]\\d+\\.?\\d*)".toRegex().replace(clearEl,"$1($2)")
        /**
         * add * sign
         */
        while(".*[\\d)a-z][a-z(].*".toRegex().matches(clearEl)){
            clearEl = clearEl.deleteSpaces()
            clearEl = "([\\d)x-z])([(])".toRegex().replace(clearEl,"$1*$2")
            clearEl = "([\\dx-z])([x-z])".toRegex().replace(clearEl,"$1*$2")
            clearEl = "([x-z])(\\d)".toRegex().replace(clearEl,"$1*$2")
        }
        val iter = ArrayList<String>()
        /**
         * calculate the inside of parenthesis
         */
        var i = 0
        while (clearEl.contains('(')){
            // The greedy ".*" selects the last parenthesis that holds no other parenthesis. For
            // "2*(3+(4-1))", iter[0] is "4-1" and clearEl becomes "2*(3+I0)". On the next pass
            // iter[1] is "3+I0" and clearEl becomes "2*I1".
            iter.add(".*\\(([^()]+)\\).*".toRegex().replace(clearEl,"$1"))
            clearEl = "(.*)(\\([^()]+\\))(.*)".toRegex().replace(clearEl,"$1I$i$3")
            // true when the inside of the parenthesis can be read as a single element
            val vC = if (element is Fraction) !"[+\\-*^]".toRegex().containsMatchIn(iter[i])
                     else !"[+\\-*/÷^]".toRegex().containsMatchIn(iter[i])
            // When the inside is a single operand, it is parsed directly instead of being
            // evaluated by a nested calculator.
            if(element is Fraction && vC)iE1.add(Fraction(iter[i]) as E)
            else if(element is Root && vC)iE1.add(Root(iter[i]) as E)
            else if(element is Rational && vC)iE1.add(Rational(iter[i],(element as Rational).asType,(element as Rational).format) as E)
            else if(element is Int && vC)iE1.add(iter[i].toInt() as E)
            else if(element is Unknown && vC)iE1.add(Unknown(iter[i]) as E)
            else if(element is Unknowns && vC)iE1.add(Unknowns(iter[i]) as E)
            else{
                // The inside has no parentheses, so the nested call adds nothing to the shared
                // iE1. Index i therefore stays aligned with placeholder I$i.
                val v = CalcV2(iter[i],element,iE1)
                iE1.add(v.result as E)
                if(withSteps){
                    for ((t,st) in v.steps.withIndex()){
                        // Step 0 of the nested calculator is its input text, which is already
                        // visible in the current step.
                        if(t==0)continue
                        var q = "(\\()I$i(\\))".toRegex().replace(clearEl,"($st)")
                        q = "I$i".toRegex().replace(q,"($st)")
                        // A step is recorded only once no other placeholder is left, so every
                        // recorded step is fully readable.
                        if(!q.contains("I")) steps.add(q,v.result !is Rational)
                    }
                }
            }
            i++
        }
        /**
         * devide by + - * / ^
         */
        val elemnts = clearEl.removeRange(0,1).toString().split("\\s*[+\\-*×/÷^]\\s*".toRegex()).toTypedArray()
        elemnts[0]=clearEl[0].toString() + elemnts[0]
        val iteratableElements = getElement(elemnts,iE1)
        val operators = ArrayList<Char>()
        val operatorsLevel = ArrayList<Int>()
        for (op in 1 until clearEl.length){
            if(clearEl[op] in listOf('+', '-', '*', '×', '/', '÷', '^')) {
                operators.add(clearEl[op])
                // A lower level means the operator binds tighter. indexOf(min) takes the leftmost
                // operator of that level, so equal levels run left to right, including '^'.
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
            val priority = operatorsLevel.indexOf(min(operatorsLevel))
            when(operators[priority]){
                in listOf('+') ->{
                    iteratableElements[priority] = iteratableElements[priority] + iteratableElements[priority+1]
                }
                in listOf('-') ->{
                    val difference = iteratableElements[priority] - iteratableElements[priority+1]
                    // For Rational with asType 1, the step shows a-b rewritten as a+(-b).
                    if (element is Rational && (element as Rational).asType==1) {
                        steps.add("${steps.last().deleteSpaces().replace("${iteratableElements[priority]}-${iteratableElements[priority+1]}", "${iteratableElements[priority]}+${-(iteratableElements[priority+1] as Rational)}", false)}",false)
                    }
                    iteratableElements[priority] = difference
                }
                in listOf('*','×') ->{
                    iteratableElements[priority] = iteratableElements[priority] * iteratableElements[priority+1]
                }
                in listOf('/','÷') ->{
                    val quotient = iteratableElements[priority] / iteratableElements[priority+1]
                    if(element is Fraction){
                        val f=iteratableElements[priority+1] as Fraction
                        // For Fraction, the division step is shown as multiplication by the
                        // reciprocal den/nom.
                        steps.add("${steps.last().deleteSpaces().replace("""(\(${iteratableElements[priority]}\))[/÷]\(${iteratableElements[priority + 1]}\)""".toRegex(),"$1 * (${f.den}/${f.nom})")}")
                    }
                    iteratableElements[priority] = quotient
                }
                in listOf('^') ->{
                    iteratableElements[priority] = iteratableElements[priority].pow(iteratableElements[priority+1])
                }
                else -> break
            }
            // Operands, operators and levels shrink together, which keeps n operands paired with
            // n-1 operators.
            iteratableElements.removeAt(priority+1)
            operators.removeAt(priority)
            var s = ""
            for ((t,n) in operators.withIndex()){
                // Multi-term Roots or UnknownsV2 are wrapped in parentheses so the printed step
                // keeps its meaning next to an operator.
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
        this.result = iteratableElements[0] as Any
    }
    private fun min(arrayList: ArrayList<Int>): Int {
        // Expects a non-empty list. It is only called while operators remain.
        var min = arrayList[0]
        for (i in 1 until arrayList.size) {
            if (min > arrayList[i]) min = arrayList[i]
        }
        return min
    }
    fun getValue(elementString: String):String{
        var res = elementString
        // The text must start with '√' for removePrefix to leave a plain number.
        if(elementString.contains('√') && result !is Root && result !is Roots)res = "√(\\d+\\.?\\d*)".toRegex().replace(elementString,sqrt(elementString.removePrefix("√").toDouble()).toString())
        return res
    }
    /**
     * return an element from string of type E
     */
    fun from(element: String): E{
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
                // The index follows "√I", so "√I2" gives 2.
                val l = el.removeRange(0..el.indexOf('√') + 1).toString().toInt()
                //√I0
                println(el.replace("I$l",iE[l].toString()))
                if (result is Root || result is Roots)
                    elements.add(Root(el.replace("I$l",iE[l].toString())) as E)
                else elements.add(from(el.replace("I$l",iE[l].toString())))
            }
            else
                elements.add(iE[el.removeRange(0,1).toString().toInt()])
        }
        return elements
    }
}
