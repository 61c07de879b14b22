/*
 * Rational keeps a number as a Double and pairs it with two integer settings: asType, which
 * selects parenthesised signed output, and format, which callers pass to myFormat as the decimal
 * count. Arithmetic operators combine the Doubles into new instances that copy the left operand's
 * settings. toString and myFormat turn the value into text. check runs an answer string through
 * CalcV2 and compares the result with this value. The companion's random builds question strings,
 * prefixed "q=", for a numbered level.
 */
package dz.badis.tech.ostadi.classes

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * d is a var so that the String constructor and the operators can set it after calling the primary
 * constructor; the default format, INCRISED, has the value 3, which myFormat reads as three
 * decimals.
 */
class Rational (var d:Double = 0.0, val asType:Int = SIGNED, val format:Int = Rational.INCRISED) {
    constructor(str:String,asType: Int = SIGNED, format:Int = Rational.INCRISED):this(0.0,asType,format){

        d = str.replace("\\(([+\\-\\d]+\\.?\\d*)\\)".toRegex(),"$1").toDouble()
    }
    /**
     * Negation and power keep asType and format, so a SIGNED value stays SIGNED.
     */
    operator fun unaryMinus(): Rational {
        return Rational(-d, asType, format)
    }
    fun power(p:Double):Rational{
        return Rational(d.pow(p), asType, format)
    }
    /**
     * Every binary operator takes its asType and format from the left operand and ignores the
     * right one's. Division by zero follows Double rules and yields Infinity or NaN instead of
     * throwing.
     */
    operator fun plus(rational:Rational):Rational{
        return Rational(asType = asType, format = format).also { it.d = d + rational.d }
    }
    operator fun minus(rational:Rational):Rational{
        return Rational(asType = asType, format = format).also { it.d = d - rational.d }
    }
    operator fun times(rational:Rational):Rational{
        return Rational(asType = asType, format = format).also { it.d = rational.d * d }
    }
    operator fun div(rational:Rational):Rational{
        return Rational(asType = asType, format = format).also { it.d = d / rational.d }
    }
    /**
     * Matching hashCode, equality looks only at d, so two values with different asType or format
     * but the same number are equal; a bare Double also compares equal.
     */
    override operator fun equals(other:Any?):Boolean{
        return when (other) {
            is Rational -> d == other.d
            is Double -> d == other
            else -> false
        }

    }

    // 32: accepted, 8: wrong value, 0: right value but not accepted in this form
    fun check(str:String, isLast:Boolean = false):Int{
        // The answer is evaluated with a NONSIGNED seed that shares this instance's format.
        val v = CalcV2(str, Rational(asType = NONSIGNED, format = format))
        if (isLast) {
            // On the last step the formatted text of this value is parsed back and compared
            // exactly with the evaluation, so an answer written with the rounded digits returns 32
            // before the tolerance test.
            if (myFormat(format, asType).toDouble() == (v.result as Rational).toDouble()) return 32
        }
        // Values closer than 1e-9 count as equal: a line of the worked steps (printed with three
        // decimals) may differ from the question's value in the last bits of the Double.
        if (abs(d - (v.result as Rational).d) < 1e-9)
                // When the numbers agree, a successful parse means the answer is a single number.
                // For d = 5, "5" parses, but "2+3" throws and returns 0.
                try {
                        Rational(str)
                    // With asType equal to DECRISED or INCRISED, even a single correct number
                    // returns 0.
                    return if (!arrayListOf(Rational.INCRISED, Rational.DECRISED).contains(asType)) 32 else 0
                } catch (e: Exception) {
                    return 0
                }
                else return 8
    }
    // DECRISED cuts the decimals, INCRISED rounds them up
    fun myFormat(format:Int, type:Int = NONSIGNED): String {
        // Going through BigDecimal.toPlainString removes the exponent that Double.toString can
        // produce, so 1.0E-4 becomes "0.0001".
        val bDec = BigDecimal(d.toString())
        var s = bDec.toPlainString()
        val floatIndexer = s.indexOf('.')
        // A value with no point in its plain form is returned through d's own text: 1.0E10 has the
        // plain form "10000000000" and comes back as "1.0E10".
        if (floatIndexer == -1) return ("$d")
        // The count leaves the point out, so it is the decimals: "3.14159" gives 7 - 1 - 1 = 5.
        val realDecimalLength = s.length - floatIndexer - 1
        return when (type) {
            // Cutting keeps the point plus format digits: "3.14159" with format 2 keeps up to
            // index 1 + 2 + 1 = 4, giving "3.14". A shorter tail is returned unpadded, so "3.1"
            // stays "3.1".
            Rational.DECRISED -> if (realDecimalLength <= format) s else s.removeRange(floatIndexer + format + 1, s.length)
            Rational.INCRISED -> if(realDecimalLength > format) {
                // The value is cut to format decimals and one unit of the last kept place is
                // added: "3.14159" with format 2 gives 3.14 + 0.01 = 3.15. Any extra digit at all
                // raises it, so 3.140001 also gives 3.15.
                var toFormat = s.removeRange(floatIndexer + format + 1, s.length).toDouble() + 10.0.pow(-format);
                format(toFormat, format)
            } else {
                // With format decimals or fewer the value is already rounded up, so "3.1" with
                // format 2 gives "3.10".
                format(s.toDouble(), format)
            }
            else -> format(d,format)

        }
    }

    fun toDouble():Double{
        return d
    }
    override fun toString(): String {
        // Only SIGNED output gets parentheses and an explicit '+'. Zero gets no '+', and a
        // negative number carries its own '-'. Absent parts are filled with spaces before the text
        // goes through Fraction.deleteSpaces.
        val addPar = asType == SIGNED
        val addParL = if (addPar) '(' else ' '
        val addParR = if (addPar) ')' else ' '
        val isPositive = (d > 0)
        val signedChar = if (addPar && isPositive) '+' else ' '
        // Whole values print without decimals, so 5.0 as SIGNED gives "(+5)". Values outside Int
        // range clamp in roundToInt, fail the comparison and fall through to myFormat.
        return Fraction.deleteSpaces("" + addParL + signedChar + (if(d.roundToInt().toDouble() == d) "${d.roundToInt()}" else myFormat(format, asType)) + addParR)
    }

    override fun hashCode(): Int {
        return d.hashCode()
    }

    companion object{
        const val SIGNED = 1
        const val NONSIGNED = 0
        const val DECRISED = 2
        const val INCRISED = 3
        /**
         * Each level fills str with its own pattern. An unlisted level leaves it empty and returns
         * just "q=".
         */
        fun random(level:Int): String {
            var str:String = ""
            if (level == 1) {
                // Operands fall between 1 and 1146. The first gets one to three decimals and the
                // second one or two, because toInt truncates the random count.
                str = format(Math.random()*1145+1, (Math.random()*3+1).toInt())+
                        "+"+format(Math.random()*1145+1, (Math.random()*2+1).toInt())
            }else
            if (level == 2) {
                str = format(Math.random()*1145+1, (Math.random()*3+1).toInt())+
                        "-"+format(Math.random()*1145+1, (Math.random()*2+1).toInt())
            }else
            if (level == 3) {
                str = format(Math.random()*100+1, (Math.random()*2+1).toInt())+
                        "×"+format(Math.random()*100+1, (Math.random()*2+1).toInt())
            }else
            if (level == 4) {
                // The index 0 or 1 picks the sign of the exponent and the rounded draw its size of
                // 1 to 3, so the divisor or factor ranges from 0.001 to 1000.0 in Double text.
                str = "${format(Math.random()*100+1, (Math.random()*2+1).toInt())}${if (Math.random() > 0.5) "×" else "÷"}${10.0.pow(arrayListOf(-1,1).get(Math.random().roundToInt())*(Math.random()*2+1).roundToInt())}"
            }else
            if (level == 5) {
                // Digits 0 to 9 are multiplied by 10, 100 or 1000, by 0.01 or 0.001, and by 0.1,
                // with one bare digit added.
                str = "${(Math.random()*9).roundToInt()}×${10.0.pow((Math.random()*2).roundToInt()+1)}+${(Math.random()*9).roundToInt()}+${(Math.random()*9).roundToInt()}×${10.0.pow(-Math.random().roundToInt()-2)}+${(Math.random()*9).roundToInt()}×${10.0.pow(-1)}"
            }else
            if (level == 6) {
                val a = (Math.random()*20+12).roundToInt()
                val b = (Math.random()*10+2).roundToInt()
                val res = a * b
                // The question text is followed by named values after commas.
                str = "$res×$b,a=$res,b=$b"
            }else if (level ==25){
                val a = (Math.random()*500+10).toInt();
                val b = (Math.random()*10+2).toInt()
                str = "$a${if (b== 2) '÷' else '÷'}$b,a=$a,b=$b"
            }
            else if (level ==26){
                val denValues = arrayListOf(2, 3, 6, 12, 4, 5, 8, 16, 15);
                // The truncated draw lies between 20 and 109, so a is a multiple of 3 from 60 to
                // 327.
                val a:Int = ((Math.random()*90+20).toInt()*3);
                val b = denValues[(Math.random()*9).toInt()]
                str = "$a${'÷'}$b,a=$a,b=$b"
            } else if (level ==27){
                // t is 2 or 3 and f ranges from 0 to 3.
                str = "${format(Math.random()*100,5)},t=${Math.random().roundToInt()+2},f=${(Math.random()*3).roundToInt()}";
            }else if (level ==28){
                str = "${format(Math.random()*100,5)},t=0,f=${(Math.random()*3).roundToInt()}";
            }
            else if (level ==29){
                val r = arrayListOf(6, 7, 9, 11, 13, 14, 15)
                val t = Math.random().roundToInt()+2;
                val exponent = (Math.random()*4+2).roundToInt();
                // The dividend is 2^e times 17^k, with e from 2 to 6 and k from 1 to 3.
                str = "${
                    ((2.0.pow(exponent) * 17.0.pow((Math.random()*2+1).roundToInt())).roundToInt())
                }${'÷'}${r[(Math.random()*7).toInt()]},f=${(Math.random()*3).roundToInt()},t=$t";

            } else if (level ==30){
                val denValues = arrayListOf(2, 3, 6, 12, 4, 5, 8, 16, 15);
                // a is a whole number from 20 to 9019, scaled by 0.03 and shown with two decimals.
                val a = ((Math.random()*9000+20).toInt()).toDouble();
                str = "${format(a*0.03,2)}${'÷'}${denValues.get((Math.random()*9).toInt())}"

            }
            else
            if (level == 7) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                // The first operand is 10 to 30 and the other two are 1 to 11, joined by random
                // '+' or '-'.
                str = (Math.random()*20+10).roundToInt().toString()+
                        op1+
                        (Math.random()*10+1).roundToInt().toString()+
                        (op2).toString()+
                        (Math.random()*10+1).roundToInt()

            }else
            if (level == 8) {
                val op1 = if(Math.random() > 0.5) '÷' else '×'
                // Exactly one '×' and one '÷' appear. Since num2 is a multiple of num1,
                // "num2÷num1" is whole when division comes first.
                val op2 = if(op1 == '×') '÷' else '×'
                val num1 = (Math.random()*10+2).roundToInt()
                val num2 = num1 * (Math.random()*20+12).roundToInt()
                str = "$num2$op1${num1}$op2${(Math.random()*10+1).roundToInt()}"
            }else
            if (level == 9) {
                val r1 = Math.random()
                val r2 = Math.random()
                val r3 = Math.random()

                // The first operator is weighted: '+' under 0.45, '×' up to 0.97, and '-' only for
                // the top 3%.
                val op1 = if (r1 < 0.45) '+' else if(r1 < 0.97) '×' else '-';
                val op2 = if(r2 < 0.35) '+' else if(r2 < 0.70) '×' else '-';
                val op3 = if(r3 < 0.35) '+' else if(r3 < 0.70) '×' else '-';
                val a = (Math.random()*20+10).roundToInt()
                val b = (Math.random()*10+1).roundToInt()
                val c = (Math.random()*10+1).roundToInt()
                val d = (Math.random()*10+1).roundToInt()
                str= "$a$op1$b$op2$c$op3$d"
            }else
            if (arrayListOf(10, 11, 12).contains(level)) {
                val orR = Math.random();
                val r1 = Math.random()
                val r2 = Math.random()
                val r3 = Math.random()

                val op1 = if (r1 < 0.45) '+' else if(r1 < 0.97) '×' else '-';
                val op2 = if(r2 < 0.35) '+' else if(r2 < 0.70) '×' else '-';
                val op3 = if(r3 < 0.35) '+' else if(r3 < 0.70) '×' else '-';
                // a starts at 50 instead of 21 when a later step multiplies.
                val a = (Math.random()*20+(if(op2 == '×' || op3 == '×') 50 else 21)).roundToInt()
                val b = (Math.random()*10+11).roundToInt()
                val c = (Math.random()*10+1).roundToInt()
                val d = (Math.random()*10+1).roundToInt()
                // orR below 0.5 gives "(a op1 b op2 c) op3 d"; otherwise "a op1 (b op2 c op3 d)".
                str= "${if(orR < 0.5) "(" else ""}$a${op1}${if (orR >= 0.5)"(" else ""}$b$op2$c${if (orR < 0.5)")" else ""}$op3$d${if (orR >= 0.5)")" else ""}"
            }else
            if (level == 13) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val a = (Math.random()*70+1).roundToInt()
                val b = (Math.random()*70+1).roundToInt()
                // Each integer from 1 to 71 is wrapped with its sign, as in "(+5)+(-12)", the form
                // that the String constructor unwraps.
                str= "($op1$a)+($op2$b)"
            }else
            if (level == 14) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val a = (Math.random()*70+1).roundToInt()
                val b = (Math.random()*70+1).roundToInt()
                str= "($op1$a)-($op2$b)"
            }else
            if (level == 15) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val op3 = if(Math.random() > 0.5) '+' else '-'
                val op4 = if(Math.random() > 0.5) '+' else '-'
                val op5 = if(Math.random() > 0.5) '+' else '-'
                val op6 = if(Math.random() > 0.5) '+' else '-'
                val a = (Math.random()*70+1).roundToInt()
                val b = (Math.random()*70+1).roundToInt()
                val c = (Math.random()*70+1).roundToInt()
                val d = (Math.random()*70+1).roundToInt()
                str= "($op1$a)$op3($op2$b)$op4($op5$c)$op6($op2$d)"
            } else
            if (level == 16) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                // The decimal count is 1 or 2 from the rounded draw.
                val a = format(Math.random()*30+1, Math.random().roundToInt()+1)
                val b = format(Math.random()*30+1, Math.random().roundToInt()+1)
                str= "($op1$a)+($op2$b)"
            }else
            if (level == 17) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val a = format(Math.random()*70+1, Math.random().roundToInt()+1)
                val b = format(Math.random()*30+1, Math.random().roundToInt()+1)
                str= "($op1$a)-($op2$b)"
            }else
            if (level == 18) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val op3 = if(Math.random() > 0.5) '+' else '-'
                val op4 = if(Math.random() > 0.5) '+' else '-'
                val op5 = if(Math.random() > 0.5) '+' else '-'
                val op6 = if(Math.random() > 0.5) '+' else '-'
                val a = format(Math.random()*30+1, Math.random().roundToInt()+1)
                val b = format(Math.random()*30+1, Math.random().roundToInt()+1)
                val c = format(Math.random()*30+1, Math.random().roundToInt()+1)
                val d = format(Math.random()*30+1, Math.random().roundToInt()+1)
                str= "($op1$a)$op3($op2$b)$op4($op5$c)$op6($op2$d)"
            }else
            if (level == 19) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val op3 = if(Math.random() > 0.5) '+' else '-'
                val a = format(Math.random()*30+1, Math.random().roundToInt()+1)
                val b = format(Math.random()*30+1, Math.random().roundToInt()+1)
                str= "($op1$a)$op3($op2$b)"
            }else
            if (level == 20) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val a = (Math.random()*70+1).roundToInt()
                val b = (Math.random()*70+1).roundToInt()
                str= "($op1$a)\u00D7($op2$b)"
            }else
            if (level == 21) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val op3 = if(Math.random() > 0.5) '+' else '-'
                val op4 = if(Math.random() > 0.5) '+' else '-'
                val a = (Math.random()*30+1).roundToInt()
                val b = (Math.random()*20+1).roundToInt()
                val c = (Math.random()*30+1).roundToInt()
                val d = (Math.random()*20+1).roundToInt()
                str= "($op1$a)\u00D7($op2$b)\u00D7($op3$c)\u00D7($op4$d)"
            }else
            if (level == 22) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val a = format(Math.random()*20+1, (Math.random()*3).toInt())
                val b = (Math.random()*20+2).roundToInt();
                // The dividend is a times b, so the quotient is a up to sign; BigDecimal keeps it
                // exact.
                str= "($op1${BigDecimal(a).multiply(BigDecimal(b)).toDouble()})\u00F7($op2${b})"
            }else
            if (arrayListOf(23,24).contains(level)) {
                val op1 = if(Math.random() > 0.5) '+' else '-'
                val op2 = if(Math.random() > 0.5) '+' else '-'
                val op3 = if(Math.random() > 0.5) '+' else '-'
                val op4 = if(Math.random() > 0.5) '+' else '-'
                // '+' appears for draws under 0.34. Otherwise a second, independent draw chooses
                // '×' or '-'.
                val op5 = if(Math.random() < 0.34) '+' else if(Math.random() > 0.5) '×' else '-'
                val op6 = if(Math.random() < 0.34) '+' else if(Math.random() > 0.5) '×' else '-'
                val op7 = if(Math.random() < 0.34) '+' else if(Math.random() > 0.5) '×' else '-'
                val a = (Math.random()*30+1).roundToInt()
                val b = (Math.random()*20+1).roundToInt()
                val c = (Math.random()*30+1).roundToInt()
                val d = (Math.random()*20+1).roundToInt()
                str= "($op1$a)$op5($op2$b)$op6($op3$c)$op7($op4$d)"
            }

            return "q=$str"
        }
    }
}
