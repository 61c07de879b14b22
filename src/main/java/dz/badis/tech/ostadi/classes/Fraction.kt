/*
 * Models a signed fraction times an integer power of π, where value = nom/den × π^pi. It can be
 * built from two longs, from a Double through its decimal digits, or from text such as "3/4",
 * "2π/5" or "1/(2π^3)". Construction can reduce the pair, and the reduction is written out as text
 * steps. Most operators build an instance with simplify off and set the numbers directly, so their
 * results stay unreduced. Equality and ordering use cross-products when the powers of π match and
 * Double values otherwise, and the companion object holds the parsing regexes, gcd and lcm
 * helpers, and random exercise generators by level.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The parameter way goes to PGCD and picks the step wording in simplify, where only 13 is treated
 * differently; simplify defaults to true.
 */
class Fraction(nomInt: Long = 1, denInt: Long = 1, private val way: Int = 2, simplify: Boolean = true) {
    var nom: Long
    var den: Long

    /**
     * Numerator and denominator as given, before reduction; simplify uses them for the way-13 step
     * text, and checkSimplify compares them.
     */
    var orgNom : Long
    var orgDen : Long

    val steps= Unknowns.Steps()
    var pgcd: PGCD= PGCD()
        private set

    /**
     * Exponent of the π factor; the string constructor and inv set it, and the arithmetic
     * operators leave it at 0 in their results.
     */
    var pi=0
    init {
        this.nom = nomInt
        this.den = denInt

        this.orgNom = nomInt
        this.orgDen = denInt

        steps.isEquation=false
        // Runs after orgNom and orgDen are stored, so those keep the unreduced input.
        if(simplify) simplify()
    }

    /**
     * this() builds 1/1, and simplify returns early for a numerator of 1, so nothing is recorded
     * before fromDouble overwrites both parts.
     */
    constructor(d: Double, simplify: Boolean = true): this(){
        fromDouble(d)
        if (simplify) simplify()
    }

    private fun fromDouble(d:Double){
        val s=d.toString()
        // The power of ten is the number of characters after '.' in the text, e.g. 2.5 gives ".5"
        // of length 2, then 10^1 = 10 and nom 25, which simplify reduces to 5/2.
        val den=10.0.pow((s.subSequence(s.indexOf('.'),s.length).length-1).toDouble())
        val nom=d*den

        // Rounded, not truncated: 0.29*100 is 28.999999999999996 as a Double.
        this.den=den.toLong()
        this.nom=Math.round(nom)

        this.orgNom=Math.round(nom)
        this.orgDen=den.toLong()
    }

    /**
     * The delegated call reduces nothing, since its numerator is 1; parsing below then sets the
     * real values.
     */
    constructor(str: String, way:Int=2, simplify: Boolean = true): this(1,1,way,simplify){

        val strL=deleteSpaces(str)

        // A plain signed decimal such as "-0.75" goes through the Double path instead of the
        // regexes.
        if (Regex("^[+\\-]?\\d+\\.\\d*$").matches(strL)) {
            fromDouble(strL.toDouble())
        }else{
            // Moves trailing non-digits from after the denominator to before the slash, e.g.
            // "3/4π" becomes "3π/4"; a string with no match is left as it is.
            var st=noParentes.replace(strL,"$1$3$2")

            // powers of pi in the denominator
            while (PiPowRegDen.matches(st)){
                // The exponent is read as a Double and then truncated by toInt, so "π^2.5" counts
                // as 2; e.g. "1/(2π^3)" lowers pi by 3 and leaves "1/(2)".
                pi-=PiPowRegDen.replace(st,"$3").toDouble().toInt()
                st=PiPowRegDen.replace(st,"$1$4")
            }

            // Repeats while any "π^" remains, e.g. "5π^2/3" raises pi by 2 and leaves "5/3".
            while (PiPowReg.matches(st)){
                pi+=PiPowReg.replace(st,"$3").toDouble().toInt()
                st=PiPowReg.replace(st,"$1$4")
            }

            if (!fractionReg.matches(st)) throw Exception("$st not a valid expression for a fraction number")

            nom=st.replace(fractionReg,"$1").toLong()
            // Without a slash or ÷ the whole string is the numerator and the denominator is 1.
            den= if (st.contains(Regex("[/÷]"))) st.replace(fractionReg,"$3").toLong() else 1

            // Bare π signs count as powers: numerator ones minus denominator ones, e.g. "3ππ/(2π)"
            // adds 2 − 1 = 1 and gives nom 3 and den 2.
            pi+= if (st.contains(PiChar)){
                (st.replace(fractionReg,"$2").length)-(st.replace(fractionReg,"$4").length)
            }else{
                0
            }

        }

        // Set after parsing, so they hold the parsed pair rather than the 1/1 from the delegated
        // call.
        this.orgNom=nom
        this.orgDen=den

        if(simplify) simplify()
    }


    companion object{
        val noParentes = Regex("(.*)(/\\d+)([^\\d]+)")

        val PiPowRegDen = Regex("(.*/\\(\\d*)(\u03c0\\^)(-?\\d+\\.?\\d*)(\\).*)")
        val PiPowReg = Regex("(.*)(\u03c0\\^)(-?\\d+\\.?\\d*)(.*)")

        /**
         * Groups: 1 is the signed numerator, 2 the run of π after it, 3 the signed denominator
         * (which may be empty) and 4 its run of π; parentheses and the slash or ÷ are optional.
         */
        val fractionReg= Regex("\\(?([+\\-]?\\d+)(\u03c0*)\\)?[/÷]?\\(?([+\\-]?\\d*)(\u03c0*)\\)?")

        const val frac="1"
        const val PiChar='\u03c0'
        fun deleteSpaces(str: String) :String{
            return Regex("\\s+").replace(str,"")
        }
        /**
         * Builds from 1/1, so nothing is recorded in steps, and then copies the absolute numbers
         * and the power of π.
         */
        fun abs(fraction: Fraction): Fraction{
            return Fraction().also {
                it.nom=fraction.nom.absoluteValue
                it.den=fraction.den.absoluteValue
                it.pi=fraction.pi
            }
        }
        /**
         * Euclid's method on absolute values, e.g. (12, −18): 18 % 12 = 6, then 12 % 6 = 0, giving
         * 6. If either argument is zero, it returns the larger of the raw signed values.
         */
        fun pgcd(a:Long, b:Long): Long{//greatest common divisor
            var max= Math.max(Math.abs(a),Math.abs(b)).toLong()
            var min= Math.min(Math.abs(a),Math.abs(b)).toLong()
            var tmp:Long
            if (a==0L || b==0L){
                return Math.max(a,b)
            }else{
                while (min!=0L){
                    tmp=max%min
                    max=min
                    min=tmp
                }
            }
            return max

        }
        /**
         * Folds pairwise from the left; a single element comes back unchanged and an empty list
         * throws.
         */
        fun pgcd(list: ArrayList<Long>) :Long{
            return when {
                list.size>2 -> {
                    var res=pgcd(list[0],list[1])
                    for (i in 2 until list.size)res=pgcd(res,list[i])
                    res
                }
                list.size==2 -> {
                    pgcd(list[0],list[1])
                }
                list.size==1 -> {
                    list[0]
                }
                else -> {
                    throw Exception("cant find PGCD for an empty list of size 0")
                }
            }
        }

        /**
         * e.g. (4, 6) gives 24 / 2 = 12; the product is taken in Long before dividing.
         */
        fun ppcm(a:Long, b:Long): Long{//least common multiple
            return (a*b)/pgcd(a,b)

        }
        fun ppcm(list: ArrayList<Long>) :Long{
            return when {
                list.size>2 -> {
                    var res= ppcm(list[0],list[1])
                    for (i in 2 until list.size)res= ppcm(res,list[i])
                    res
                }
                list.size==2 -> {
                    ppcm(list[0],list[1])
                }
                list.size==1 -> {
                    list[0]
                }
                else -> {
                    throw Exception("cant find PPCM for an empty list of size 0")
                }
            }
        }

        /**
         * Builds an exercise string for a level. Levels −2..6 draw the first fraction with a
         * power-of-ten denominator, and any other level with a denominator of 2..16. One draw of
         * random picks every operator in a case, so in cases 11 and 17 a value of 0.7 gives '×'
         * then '+'. Levels not listed, such as 5 and 6, return the first fraction alone.
         */
        fun random(level:Int,scLevel:Int=1):String{
            val random=Math.random()
            var levelCP=if (level in -2..6) 1 else if (level in 7..12) 2 else 3

            val f1=randomF(levelCP,false)

            return when(level){
                -2 ->{
                    f1.toDouble().toString()
                }

                -1 ->{
                    f1.toString()
                }

                0 ->{// div multiples
                    val list= arrayListOf(2,3,4,5,6,9,12,8,10,15)

                    // Picks one of the first nine entries, since the index runs from 0 to 8.
                    val d 		= list[(Math.random()*9).toInt()]
                    val d2 		= (Math.random()*10).toLong()*d
                    val den 	= (Math.random()*10+1).toLong()*d
                    // Left unreduced so both parts share the factor d, e.g. d = 4 with multipliers
                    // 3 and 5 gives "12/20".
                    Fraction( d2, den,simplify = false).toString()
                }
                1 -> {//F+F
                    // Same denominator with a numerator of 0..49; the larger fraction is printed
                    // first in every such case, so a subtraction does not go below zero.
                    var ff=Fraction(denInt=f1.den, simplify = false, nomInt = (Math.random() * 50).toLong())
                    if (f1>ff){
                        "$f1 ${if(random>0.5)'+' else '-'} $ff"
                    }else{
                        "$ff ${if(random>0.5)'+' else '-'} $f1"
                    }
                }

                2 -> {//-F+N +/- (-N)+F
                    var ff=randomF(1)
                    if (f1>ff){
                        "$f1 ${if(random>0.5)'+' else '-'} $ff"
                    }else{
                        "$ff ${if(random>0.5)'+' else '-'} $f1"
                    }
                }

                3,4 -> {// X/Y*Z/W
                    val ff=randomF(1)
                    "($f1) * (${ff})"
                }

                7 ->{// equal dens addition

                    var ff=Fraction(denInt=f1.den, simplify = false, nomInt = (Math.random() * 30).toLong()+2)
                    if (f1>ff){
                        "$f1 ${if(random>0.5)'+' else '-'} $ff"
                    }else{
                        "$ff ${if(random>0.5)'+' else '-'} $f1"
                    }
                }

                8 ->{// not equal dens addition

                    var ff=Fraction(denInt=f1.den*(2+(Math.random()*9).roundToInt()), simplify = false, nomInt = (Math.random() * 20).toLong()+2)
                    if (f1>ff){
                        "$f1 ${if(random>0.5)'+' else '-'} $ff"
                    }else{
                        "$ff ${if(random>0.5)'+' else '-'} $f1"
                    }
                }
                9 ->{//Y*Z/W*D
                    val ff=randomF()
                    "$f1 \u00d7 ${ff}"
                }

                10 -> {
                    // Rounds a value in [11000, 511000) and multiplies by 5, giving a multiple of
                    // 5 from 55000 to 2555000.
                    val q=(((Math.random()*500000+11000).roundToInt())*5)
                    val ff=randomF(1,true)
                    // Reduces b and records its steps before it is printed.
                    ff.simplify()
                    "q=$q\u00d7$ff,a=$q,b=$ff"
                }

                11 -> {//Y*Z/W+D +/- (V*U/P)
                    val s=if(random<0.25) '+'
                    else if (random<0.5 && random>0.25) '-'
                    else '\u00d7'
                    // Shifts the first term up by 2 before printing it.
                    val n=f1+Fraction( 2)
                    "$n $s ${randomF()} ${if(random>0.65) '+' else '\u00d7'} (${randomF()})"
                }

                12 -> {// X/Y)/(Z/W)
                    val ff=randomF()
                    "($f1) \u00f7 ($ff)"
                }
                13,19 -> {//-F+N

                    val ff=Fraction(denInt=f1.den, simplify = false, nomInt = (Math.random() * 50).toLong())
                    "$ff ${if(random>0.5)'+' else '-'} $f1"
                }

                14,20 -> {//-F+N in positive
                    val ff=randomF()
                    "$ff ${if(random>0.5)'+' else '-'} $f1"
                }

                15,21 -> {// X/Y*Z/W
                    val ff=randomF()
                    "($f1) \u00d7 ($ff)"
                }

                18,24 -> {// X/Y)/(Z/W)
                    val ff=randomF()
                    "($f1) \u00f7 ($ff)"
                }

                16,22 ->{//Y*Z/W with Z var
                    // A multiple of 5 from 0 to 5000.
                    val q= ((Math.random() * 1000).roundToInt()*5)
                    val ff=randomF(1,true)
                    ff.simplify()
                    "q=$q\u00d7$ff,a=$q,b=$ff"
                }

                17,23 -> {//Y*Z/W+D And Y*Z/W-D
                    val s=if(random<0.25) '+'
                    else if (random<0.5 && random>0.25) '-'
                    else '\u00d7'
                    "$f1 ${s} ${randomF()} ${if(random>0.65) '+' else '\u00d7'} ${randomF()}"
                }






                else -> {
                    f1.toString()
                }
            }
        }

        /**
         * The numerator is 2..16. With lessThanOne the denominator is at least the numerator plus
         * 2, so the value is below one; slevel 1 gives a denominator of 10, 100 or 1000; otherwise
         * the denominator is 2..16.
         */
        fun randomF(slevel: Int = 2,lessThanOne:Boolean=false): Fraction {

            var d2=(Math.random()*15).toLong()+2

            return if (lessThanOne){
                val divider=(Math.random()* 15).toLong()+d2+2
                Fraction(d2,divider,simplify = false)

            }else if(slevel==1){
                val dv=10.0.pow((1+(Math.random()*3).toInt()).toDouble()).toLong()

                Fraction(d2, dv,simplify = false)
            }else{
                val divider=(Math.random()* 15).toLong()+2
                Fraction(d2,divider,simplify = false)
            }
        }
    }

    /**
     * Multiplies the parts straight across with no reduction, e.g. 2/3 × 3/4 gives 6/12.
     */
    operator fun times(fraction: Fraction): Fraction{
        return Fraction(simplify = false).also {
            it.nom=fraction.nom*nom
            it.den=fraction.den*den
        }
    }

    /**
     * Int, Long and Double are wrapped in a Fraction first, a Double through its decimal digits;
     * any other type returns this unchanged.
     */
    operator fun times(any: Any): Fraction{
        return when(any){
            is Int ->{
                times(Fraction(any.toLong()))
            }
            is Long ->{
                times(Fraction(any))
            }
            is Double ->{
                times(Fraction(any))
            }
            else ->{
                Exception("cannot add this type to this Fraction")
                this
            }
        }
    }

    /**
     * Multiplies by the reciprocal, e.g. 2/3 ÷ 4/5 gives 10/12.
     */
    operator fun div(fraction: Fraction): Fraction{
        return Fraction(simplify = false).also {
            it.den=fraction.nom*den
            it.nom=fraction.den*nom
        }
    }

    /**
     * Uses a shared or dividing denominator where it can, e.g. 1/4 + 3/8 gives 3 + 1·8/4 = 5 over
     * 8. Otherwise it cross-multiplies, e.g. 1/4 + 1/6 gives 10/24, left unreduced.
     */
    operator fun plus(fraction: Fraction): Fraction{
        return Fraction(simplify = false).also {
            if (fraction.den==den){
                it.den = den
                it.nom=(nom)+(fraction.nom)
            }else if (fraction.den%den==0L){
                it.den=fraction.den
                it.nom=(fraction.nom +(nom*fraction.den)/den)
            }else if (den%fraction.den==0L){
                it.den=den
                it.nom=(nom +(fraction.nom*den)/fraction.den)
            }else{
                it.den=den*fraction.den
                it.nom=(fraction.den*nom +(fraction.nom*den))
            }
        }
    }

    operator fun unaryMinus(): Fraction {
        return Fraction(simplify = false).also {
            it.nom = -nom
            it.den = den
        }
    }

    operator fun minus(fraction: Fraction): Fraction {
        return plus(fraction.unaryMinus())
    }

    /**
     * Each part is raised as a Double and truncated toward zero, e.g. (2/3).power(0.5) gives 1/1.
     */
    fun power(d:Double):Fraction{
        return Fraction(simplify = false).also {
            it.nom=nom.toDouble().pow(d).toLong()
            it.den=den.toDouble().pow(d).toLong()
        }
    }

    fun inv():Fraction{
        // Built with simplify on, so the result is reduced and its sign moved to the numerator;
        // the power of pi changes sign.
        return Fraction(denInt = nom, nomInt = den).also { it.pi = -pi }
    }

    override operator fun equals(other: Any?): Boolean {
        when(other){
            is Fraction ->{
                // Compared by cross-products and powers of pi, so 1/2 equals 2/4, and any two zeros
                // are equal whatever their denominators.
                if((nom*other.den == den * other.nom && pi == other.pi) || (nom==0L && other.nom==0L))return true
            }
            is Root ->{
                // For Root, Roots, Int and Float, the values are compared as Doubles; a Long falls
                // to the last branch and gives false.
                if(toDouble()==other.toDouble())return true
            }
            is Roots ->{
                if(toDouble()==other.toDouble())return true
            }
            is Int ->{
                if(toDouble()==other.toDouble())return true
            }
            is Float ->{
                if(toDouble()==other.toDouble())return true
            }
            is Double ->{
                return toDouble()==other
            }
            else ->{
                return false
            }
        }
        return false
    }

    operator fun compareTo(any:Any):Int{
        when(any){
            is Fraction ->{
                // Different powers of pi are compared by value.
                if (pi != any.pi) return toDouble().compareTo(any.toDouble())
                // Cross-multiplies, so 1/3 against 1/2 compares 2 with 3 and gives −1.
                return run {
                    val l = nom*any.den

                    val r = den*any.nom
                    if (l < r) -1 else if (l == r) 0 else 1
                }
            }
            is Root ->{
                return toDouble().compareTo(any.toDouble())
            }
            is Roots ->{
                return toDouble().compareTo(any.toDouble())
            }
            is Int ->{
                return toDouble().compareTo(any)
            }
            is Float ->{
                return toDouble().compareTo(any)
            }
            is Double ->{
                return toDouble().compareTo(any)
            }
            else ->{
                // Any type not listed compares as equal.
                return 0
            }
        }
    }

    /**
     * Returns early for a numerator of 0 or 1, before the sign is moved. Otherwise the minus sign
     * goes to the numerator, and both parts are divided by the divisor from PGCD, whose arguments
     * are cut to Int. A step is written only when that divisor is above 1, e.g. 6/8 with 2 adds
     * "(3*2)/(4*2)" for most ways, or "(6÷2)/(8÷2)" for way 13, then " 3/4".
     */
    private fun simplify() {
        if (nom == 0L || nom == 1L) return
        if (den<0){
            den= -den
            nom= -nom
        }
        pgcd = PGCD(nom.toInt(), den.toInt(), way)

        nom/=pgcd.toInt()
        den/=pgcd.toInt()

        if (pgcd.toInt() >1) {
            if (way != 13) {
        steps.addAll(pgcd.steps)

        steps.rightSide="$nom/$den"

        steps.add("($nom*${pgcd.toInt()})/($den*${pgcd.toInt()})")
    } else {

        steps.add("($orgNom÷${pgcd.toInt()})/($orgDen÷${pgcd.toInt()})")
    }
        }
        steps.add(" $nom/$den")

    }
    /**
     * Scores an answer string against this value. It gives 8 if the values differ, 1 if the text
     * is not in plain fraction form, and 32 if the text parsed directly to exactly these numbers;
     * otherwise it gives 0. Text that Fraction(str) cannot parse is evaluated by CalcV2 instead.
     * For 3/4: "3/4" gives 32, "6/8" gives 0, and "0.75" gives 1, since the decimal point fails
     * fractionReg.
     */
    fun checkSimplify(str: String):Int{
        var parsed=false
        var answer:Fraction=this
        try {
            answer=Fraction(str)
            parsed=true
        }catch (e:Exception){
            answer=(CalcV2(str,Fraction()).result as Fraction)
        }

        return if (answer!=this)8 else{
            if(!fractionReg.matches(deleteSpaces(str))) 1
            else if (answer.orgNom==nom && answer.orgDen==den && parsed) 32
            else 0
        }
    }

    /**
     * Moves a negative denominator's sign into the numerator in place before formatting. Examples:
     * 3/4 with pi 2 prints "3π^2/4", and with pi −1 it prints "3/(4π)".
     */
    override fun toString(): String {
        if(den<0) {
            den = -den
            nom = -nom
        }

        return when {
            den == 1L && pi==0 -> "$nom"
            den == 1L && pi==1 -> "$nom$PiChar"
            den == 1L && pi==-1 -> "$nom/$PiChar"
            den == 1L && pi>0 -> "$nom$PiChar^$pi"
            den == 1L && pi<0 -> "$nom/($PiChar^${-pi})"

            den != 1L && pi==0 -> "$nom/$den"
            den != 1L && pi==1 -> "$nom$PiChar/$den"
            den != 1L && pi==-1 -> "$nom/($den$PiChar)"
            den != 1L && pi>0 -> "$nom$PiChar^$pi/$den"
            den != 1L && pi<0 -> "$nom/($den$PiChar^${-pi})"
            else -> "0"
        }
    }

    fun toTex(): String {
        // First turns digit pairs a/b into \frac{a}{b}, then forms like "3/(4π)" into
        // \frac{3}{4π}; a leading minus stays outside.
        return this.toString().replace("(\\d+)/(\\d+)".toRegex(),"\\\\frac{$1}{$2}").replace("\\(?(\\d+)\\)?/\\(([^()]+)\\)".toRegex(),"\\\\frac{$1}{$2}")
    }

    fun toDouble(): Double {
        return PI.pow(pi)*nom.toDouble()/den.toDouble()
    }

    override fun hashCode(): Int {
        // Hashes the value nom/den, so 2/4 and 1/2 hash alike, as do all zeros.
        if (nom == 0L) return 0
        var result = (nom.toDouble() / den).hashCode()
        // Mixes in the power of π, so equal values with different powers usually hash apart.
        result = 31 * result + pi
        return result
    }
}
