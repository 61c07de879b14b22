/*
 * Holds one term whose coefficient is a Roots value and whose variables are the characters of
 * varName, each paired by index with an exponent in powers. simplify keeps the normal form: it
 * removes zero exponents, stores a constant as x^0 and sorts the letters. plus and minus return an
 * UnknownsV2 that merges like terms. times and div merge the two variable lists and add or
 * subtract the exponents.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.abs

class UnknownV2() {
    var varName = "x"
    var a: Roots = Roots(Root(1))
    var powers: ArrayList<Double> = arrayListOf(1.0)
    /**
     * Given only a, this leaves varName "x" beside an empty powers list, which toString prints as
     * the coefficient alone.
     */
    constructor(a: Roots = Roots(), powers: ArrayList<Double> = ArrayList()) : this() {
        this.a = a
        this.powers = powers
    }
    constructor(string: String): this(){
        this.varName = ""
        // Takes the leading coefficient, possibly a radical, up to the first letter. A lone "-"
        // means -1. A term that starts with a letter, such as x^2, keeps the coefficient 1.
        if (string.matches("^[^√a-zA-Z]*√?\\(?[^√()a-zA-Z]+\\)?.*".toRegex())) {
            string.replace("^([^√a-z]*√?\\(?[^√()a-zA-Z]+\\)?).*".toRegex(), "$1").let { root ->
                a = Roots(
                    Root(if (root == "-") "-1" else root)
                )
            }
        }
        // Drops leading digits and adds "^1" after each letter that has no exponent, so "3x^2y"
        // becomes "x^2y^1", giving varName "xy" and powers [2.0, 1.0].
        string.replace("^\\d+(.*)".toRegex(),"$1").replace("([a-zA-Z])((?!\\^))".toRegex(),"$1^1$2")
            .also {withPowers->
                varName = withPowers.replace("[^a-zA-Z]".toRegex(),"")
                if (varName == ""){
                    varName = "x"
                    powers[0]=0.0
                }
                else withPowers.split("[a-zA-Z]\\^?".toRegex()).also { l->
                    for ((index, p) in l.subList(1,l.size).withIndex()) if (index==0) powers[0]=p.toDouble()
                    else powers.add(p.toDouble())
                    simplify()
                }
            }
    }
    /**
     * Coefficients may differ. The letter order sorted by simplify lets like terms compare equal.
     */
    fun like(other: UnknownV2): Boolean = varName == other.varName && powers == other.powers
    override fun equals(other: Any?): Boolean {
        return if (other is UnknownV2) varName == other.varName && powers == other.powers && a == other.a
        else super.equals(other)
    }
    operator fun unaryMinus(): UnknownV2{
        return UnknownV2().also {
            it.varName = this.varName
            // The negated term gets its own copy of the powers, so pow on one leaves the other.
            it.powers = ArrayList(this.powers)
            it.a = -this.a
        }
    }
    operator fun plus(other: UnknownV2): UnknownsV2{
        return plusMinus(other,true)
    }
    operator fun minus(other: UnknownV2): UnknownsV2{
        return plusMinus(other,false)
    }
    private fun plusMinus(other: UnknownV2,isPlus: Boolean): UnknownsV2{
        return UnknownsV2().apply {
            add(this@UnknownV2)
            // Like terms collapse into one new entry, so this term is left as it was. Otherwise
            // the second term is appended, negated for minus.
            if (like(other)) this[0] = UnknownV2(if(isPlus) this[0].a + other.a
                else this[0].a-other.a, ArrayList(powers)).also { it.varName = varName }
            else {
                add(other)
                if(!isPlus) last().a = -last().a
            }
        }
    }
    operator fun times(other: UnknownV2):UnknownV2{
        return timeDiv(other)
    }
    operator fun div(other:UnknownV2):UnknownV2{
        return timeDiv(other,false)
    }
    /**
     * The longer varName becomes the base and the other goes to x1, which is merged letter by
     * letter. For division the divisor's exponents are negated on either side. E.g. for x^2y / x^2
     * the base is xy [2, 1] and x1 is x [-2]; merging gives x^0y, and simplify leaves y.
     */
    private fun timeDiv(other: UnknownV2,isTime:Boolean = true):UnknownV2{
        return UnknownV2().also { unknownV2 ->
            val newFactor = if (isTime) this.a * other.a else this.a / other.a
            unknownV2.a = newFactor
            unknownV2.powers.clear()
            val x1 = UnknownV2().also {un->
                un.powers.clear()
            }
            if (this.varName.length>other.varName.length){
                other.powers.forEach { pow ->
                    x1.powers.add(if (isTime) pow else -pow)
                }
                x1.varName = other.varName
                unknownV2.powers.addAll(this.powers)
                unknownV2.varName = this.varName
            }
            else{
                // On equal lengths the right operand is the base, so x times y first gives "yx"
                // [1, 1], which simplify sorts to "xy".
                x1.powers.addAll(this.powers)
                x1.varName = this.varName
                other.powers.forEach { pow ->
                    unknownV2.powers.add(if (isTime) pow else -pow)
                }
                unknownV2.varName = other.varName
            }
            x1.powers.forEachIndexed { index, power ->
                val char = x1.varName[index]
                if (unknownV2.varName.contains(char)) {
                    val i = unknownV2.varName.indexOf(char)
                    unknownV2.powers[i] = unknownV2.powers[i] + power
                }
                else{
                    unknownV2.varName += char
                    unknownV2.powers.add(power)
                }
            }
            unknownV2.simplify()
        }
    }
    fun pow(d:Double):UnknownV2{
        // Scales every exponent in place and returns this same object, leaving a unchanged, so
        // powers [2.0, 3.0] with d = 0.5 become [1.0, 1.5].
        return this.also {var i = 0
            powers.forEach {pow ->
                powers[i] = pow*d
                i++ } }
    }
    fun toDouble():Double{
        // Only the constant form x^0 yields its coefficient. A term with variables, or one that
        // simplify cleared to an empty varName, gives 0.0.
        return if (varName == "x" && powers.last()==0.0) a.toDouble()
        else 0.0
    }
    override fun toString(): String {
        var s = ""
        when(powers.size){
            0-> s = if (a == Roots()) "1" else a.toString()
            1-> s = oneVariableToString(powers[0])
            else->{
                powers.forEachIndexed {index ,power ->
                    s +=  variableToString(varName[index],power)
                }
                if (s=="") s = a.toString()
                else{
                    // A coefficient of 1 is omitted, -1 becomes "- ", and a coefficient of several
                    // roots is put in parentheses before the letters.
                    if (a.toDouble()!=1.0) s = (if (a.toDouble()==-1.0) "- " else (if(a.size > 1) "($a)" else "$a")) + s
                }
            }
        }
        return s
    }
    private fun oneVariableToString(power:Double):String{
        // Whole-number exponents print without a decimal part, so 2.0 prints as 2 while 0.5 stays
        // 0.5.
        return when(power){
            0.0-> if(a == Roots()) "1" else a.toString()
            1.0-> if (a == Roots()) varName else (if (a.size>1) "($a)" else (if (a.toDouble()==-1.0) "- " else "$a"))+varName
            else->{
                when (abs(a.toDouble())){
                    1.0-> ((if(a.toDouble()==-1.0) " - " else "")+varName
                            +'^'+ if (power%1==0.0) power.toInt() else power)
                    else-> "$a$varName^${if (power%1==0.0) power.toInt() else power}"
                }
            }
        }
    }
    private fun variableToString(varName: Char, power: Double):String{
        return when(power){
            0.0 -> ""
            1.0 -> "$varName"
            else-> "$varName^${if (power%1==0.0) power.toInt() else power}"
        }
    }
    private fun simplify(){
        // A coefficient equal to Roots(Root(0, 1)) clears every variable and leaves powers empty.
        if (a == Roots(Root(0, 1))) {
            varName=""
            powers.clear()
            return
        }
        var index = 0
        val l= ArrayList<Int>()
        powers.forEach { pow ->
            if (pow==0.0) l.add(index)
            index++
        }
        // Removes from the highest index down so the indices still pending keep pointing at the
        // right entries.
        if (l.size>0) for (i in l.size-1 downTo 0){
            varName = varName.replace(varName[l[i]].toString(),"")
            powers.removeAt(l[i])
        }
        // A constant keeps the form the string constructor gives it: x with power 0.
        if (varName == "") {
            varName = "x"
            powers.add(0.0)
        }
        var isContinue = varName.length > 1
        // Bubble sort in which each swap moves a letter together with its exponent and restarts
        // the scan. A scan that reaches the last pair without a swap ends the loop, so "yx" [1, 3]
        // becomes "xy" [3, 1].
        while (isContinue){
            for (i in 1 until varName.length) if (varName[i-1] > varName[i]){
                val pow = powers[i - 1]
                powers[i - 1] = powers[i]
                powers[i] = pow
                varName = varName.replace("(${varName[i-1]})(${varName[i]})".toRegex(),
                    "$2$1")
                break
            }else if (i == varName.length-1) isContinue = false
        }
    }
}
