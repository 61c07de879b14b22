package dz.badis.tech.ostadi.classes

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The sign is kept apart in sign, so b may stay positive. The defaults give the value 1.
 */
class Power (var b:Double=1.0,var p:Int=1,var p10:Int=0){
    var sign='+'

    /**
     * The factor after * or × sets p10: "10^(-3)" gives -3 once the parentheses are stripped, and
     * a bare "10" gives 1. For "(-2)^4*10^3", p10 becomes 3, the base is -2 and p is 4, so b is
     * stored as 2.0.
     */
    constructor(str1:String):this(){
        var str = str1
        if (str.contains("[*×]".toRegex())){
            val parts =str.split("[*×]".toRegex())
            str=parts[0]
            p10=if (parts[1].contains('^')){
                val exponent = parts[1].split('^')[1]
                exponent.replace("\\(?([+\\-]?\\d+(\\.\\d*)?)\\)?".toRegex(), "$1").toInt()
            }else{
                if (parts[1].contains("10")) 1 else 0
            }
        }
        if (str.contains('^')){
            if (str[0]=='-'){
                str=str.removeRange(IntRange(0,0)).toString()
                sign='-'
            }else{
                sign='+'
            }
            val parts =str.split('^')
            val base=toDouble(parts[0].replace("\\(?([+\\-]?\\d+(\\.\\d*)?)\\)?".toRegex(), "$1"))
            if (base==10.0){
                p10=parts[1].toInt()
            }else {

                p = parts[1].toInt()
                // An even exponent makes the base's sign irrelevant, so it is dropped.
                b = if (p % 2 == 0)abs(base) else base
            }
        }else{
            if (toDouble(str)==10.0) p10 =1
            else b=toDouble(str)
        }

    }
    /**
     * Equal exponents multiply the bases, so 2^3×5^3 folds into b=1 and p10=3. Equal bases add
     * their exponents, and any other pair is evaluated into b with p=1. The p10 values are always
     * added.
     */
    operator fun times(power:Power):Power{
        val power1=Power()
        if (power.p==p){
            if (power.b*b==10.0){
                power1.b=1.0
                power1.p10=p
            }else {
                power1.b = power.b*b
                power1.p = power.p
            }
            power1.p10+=p10+ power.p10
        }else {
            if (power.b == b) {
                power1.b = power.b
                power1.p = power.p + p
                power1.p10 = p10 + power.p10
            } else {
                power1.p=1
                power1.b =power.b.pow(power.p)* b.pow(p)
                power1.p10=power.p10+p10
            }
        }
        if (sign!=power.sign) power1.sign='-'
        return power1
    }
    operator fun plus(power:Power):Power{
        val power1=Power()
        // Only a shared sign of p10 gives a common scale. For 3·10^2 + 4·10^5 the common scale is
        // 2, so b=3+4·10^3=4003.
        var commonP10=if (power.p10*p10>0)min(power.p10,p10) else 0
        if (power.p10==p10){
            power1.p10=p10
            // The signs go into b here, so the result's sign field stays '+' and p stays 1.
            power1.b=power.b.pow(power.p)*(if (power.sign=='-')-1 else 1)+ b.pow(p)*(if (sign=='-')-1 else 1)
        }else {
            power1.b =power.b.pow(power.p)*(if (power.sign=='-')-1 else 1)*10.0.pow(power.p10-commonP10)+ b.pow(p)*(if (sign=='-')-1 else 1)*10.0.pow(p10-commonP10)
            power1.p=1
            power1.p10=commonP10
        }
        return power1
    }
    operator fun unaryMinus():Power{
        return Power(b,p, p10).also { it.sign=if (sign=='-')'+' else '-' }
    }
    operator fun minus(power:Power):Power{
        return this+(-power)
    }
    operator fun div(power:Power):Power{
        // With equal exponents the bases divide directly. Otherwise the receiver is multiplied by
        // the inverse.
        return if (power.p==p) Power(b/power.b,p,p10-power.p10).also { if (sign!=power.sign) it.sign='-' }
        else this*power.inverse()
    }
    fun power(p:Int):Power{
        // A base of 1.0 keeps its exponent. The sign survives only for odd p, and an even p leaves
        // '+'.
        return Power(b,if (b==1.0) this.p else this.p*p,p10*p).also { if (p%2!=0) it.sign=sign }
    }
    fun inverse():Power{
        return Power(b,-p,-p10).also { it.sign=sign }
    }
    // Normalizes b to a single digit before the decimal point, moving the scale into p10.
    fun toScientific():Power{
        // For b=250.0 the text is "250.0", so e10F=2 and b becomes 25000.0. The '.' then sits at
        // 5, so b/=10^4 gives 2.5 and p10 grows by 2.
        val plainString = b.toBigDecimal().toPlainString()
        val digits=plainString.replace("-","")
        val intPart=digits.indexOf('.').let { if (it==-1) digits.length else it }
        val e10F=digits.length-intPart
        b*=10.0.pow(e10F)
        if (intPart!=-1){
            val plainString = b.toBigDecimal().toPlainString()
            val scaledDigits=plainString.replace("-","")
            val e10S=scaledDigits.indexOf('.').let {
                if (it==-1) scaledDigits.length else it
            }
            b/=10.0.pow(e10S-1)
            p10+=e10S-1-e10F
        }
        return this
    }
    /**
     * Returns 8 when the value differs from CalcV2's result, 32 for an accepted single-term form,
     * 3 for that form when it is not normalized but isScientific is set, and 0 for a right value
     * in an unaccepted form.
     */
    fun check (str1:String,isScientific:Boolean=false):Int{
        // Drops ".0" after whole numbers, so "5.0" is graded as "5".
        var str= str1.replace("(\\d+)\\.0(\\D|$)".toRegex(),"$1$2")
        val signs=arrayListOf('-','+')
        val answer = CalcV2(str,Power())
        if (signs.contains(str[0]))str=str.removeRange(IntRange(0,0)).toString()
        return if (this!=answer.result)8 else if (str.matches("(?!10\\^\\(?-?\\d+\\)?[*×])\\d+(\\.\\d+)?(\\^\\(?-?\\d+\\)?)?([*×]10(\\^\\(?-?\\d+\\)?)?)?".toRegex())){
            if (isScientific){
                if (str[0].toString().toInt() in 1..9&&str.length>1&&(str[1]=='.'||arrayListOf('*','×').contains(str[1]))) 32
                else 3
            }else 32
        }else 0
    }

    fun toDouble():Double{
        return b.pow(p)*10.0.pow(p10)* (if (sign=='-')-1 else 1)
    }

    override fun equals(other: Any?): Boolean {
        // With this value at 0, the tolerance is 0, so only an exact zero matches.
        return if (other is Power)abs(other.toDouble()-this.toDouble())<=abs(this.toDouble())*1e-9
        else if (other is Double) toDouble()==other else false
    }
    override fun toString():String {
        var str=if (sign=='-')"-" else ""
        // A b of 1 is left out together with its exponent. A p10 of 1 prints as "10", and negative
        // p10 values are parenthesized, as in "-2^3*10^(-2)".
        val txt =if(b==b.roundToInt().toDouble()) b.toInt().toString() else b.toBigDecimal().toPlainString()
        if (b==0.0)return "0"
        if (b!=1.0) str+=txt
        if ( p!=1 && b != 1.0) str+="^$p"
        if (p10!=0){
        val txt2= if (p10==1)"10" else {if (p10>0)"10^$p10" else "10^($p10)"}
        str+="${if (str.isNotEmpty())"*" else ""}$txt2"}
        return if (str.isEmpty())"1" else  str
    }
    companion object{
        fun random(level:Int):String{
            // Each magnitude rounds to 2..11 with a random sign. Exponents round to 2..7 in the
            // same way, and levels not listed yield "".
            val base=((Math.random()*9+2).roundToInt()*(Math.random().roundToInt()*2-1))
            val base2=((Math.random()*9+2).roundToInt()*(Math.random().roundToInt()*2-1))
            val exponent=((Math.random()*5+2).roundToInt()*(Math.random().roundToInt()*2-1))
            val exponent2=((Math.random()*5+2).roundToInt()*(Math.random().roundToInt()*2-1))
            return when(level){
                1 -> "10^($exponent)"
                2 -> "10^($exponent)"+(if (Math.random()>0.5)"*" else "×")+"10^($exponent2)"
                3 -> "($base)^($exponent)"+(if (Math.random()>0.5)"*" else "×")+"($base2)^($exponent)"
                4 -> "(($base)^($exponent))^($exponent2)"
                5 -> {val temp = base*base2*10.0.pow(exponent)
                    toDouble(format(temp,10)).toBigDecimal().toPlainString()
                }
                6 -> {
                    val temp10Exp=((Math.random()*5+2).roundToInt()*(Math.random().roundToInt()*2-1))
                    val temp10SE=(Math.random()*50+10).roundToInt()
                    "($base*10^($exponent)*(${temp10SE*base2})*10^($temp10Exp"+")"+")/($base2*10^($exponent2))"
                }
                8 -> {
                    "($base)^($exponent)${(if (Math.random()>0.5)"*" else "×")}($base)^($exponent2)"
                }

                else -> ""
            }
        }
    }
}
