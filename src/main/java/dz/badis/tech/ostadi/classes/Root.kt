package dz.badis.tech.ostadi.classes

import kotlin.math.pow

@Suppress("NAME_SHADOWING")
class Root(var rootDegree:Int = 2) {
    var a = Fraction(1)
    var b:Long = 1
    var orgA = Fraction(1)
    var orgB:Long = 1
    /**
     * Three display strings (raw input, expanded form, simplified form); only the string
     * constructor writes them.
     */
    var steps = ArrayList<String>().apply {for (i in 0..2) add("1") }
    var pi =0.0
    /**
     * The radicand is split into the root of its numerator over the root of its denominator, so
     * √(2/3) becomes √2 / √3, and div turns that into (1/3)√6.
     */
    constructor(aFraction:Fraction = Fraction(1), bFraction: Fraction = Fraction(1) ):this(){
        val root1:Root  = Root(bFraction.nom)
        // The this() call leaves rootDegree at the default 2, which is copied onto both helper
        // roots.
        root1.rootDegree = rootDegree
        val root2:Root = Root(bFraction.den)
        root2.rootDegree = rootDegree
        val root12 = root1/root2
        a = root12.a * aFraction
        b = root12.b
        // The radicand's π exponent is halved because it sits under a square root.
        pi += (aFraction.pi + bFraction.pi/2)
    }
    constructor(aInt:Long, bInt:Long):this() {
        a = Fraction(aInt)
        b = bInt
        simplify()
    }
    constructor(aFraction: Fraction, bInt: Long):this(){
        a = aFraction
        pi = aFraction.pi.toDouble()
        b = bInt
        simplify()
    }
    constructor(bInt:Long):this() {
        // With a zero radicand the coefficient is also set to 0, and simplify skips b == 0.
        if (bInt == 0L) a = Fraction(0).also { orgA = it }
        b = bInt
        // orgA and orgB keep the input as written, before simplify changes a and b.
        orgB = b
        simplify()
    }
    constructor(bFraction: Fraction):this() {
        val root1:Root  = Root(bFraction.nom)
        root1.rootDegree = rootDegree
        val root2:Root = Root(bFraction.den)
        root2.rootDegree = rootDegree
        val root12 = root1/root2
        a = root12.a
        b = root12.b
        pi = bFraction.pi / (rootDegree.toDouble())
    }
    constructor(doubleA:Double = 1.0, doubleB:Double = 1.0):this(){
        val root = Root(Fraction(doubleA), Fraction(doubleB))
        root.rootDegree = rootDegree
        a = root.a
        b = root.b
    }
    /**
     * Parses the text in one of three forms: "a sqrt(b)", "a√b" or a plain fraction. In each root
     * pattern, group 1 is the coefficient and group 3 the radicand. Any other text is read as a
     * Double and becomes a coefficient over radicand 1.
     */
    constructor(str1:String): this() {
        steps[0] = str1
        val str = Fraction.deleteSpaces(str1.replace("÷".toRegex(), "/"))
        var aFraction = Fraction(1)
        var num: Long = 1
        var fromDouble = false
        val reg: Regex = when {
            str.matches(rootReg) -> rootReg
            str.matches(rootReg2) -> rootReg2
            str.matches(Fraction.fractionReg) -> Fraction.fractionReg
            else -> {
                try {
                    val root = Root(str.toDouble())
                    a = root.a
                    aFraction = a
                    b = root.b
                    num = b
                    fromDouble = true
                }catch (e:Exception){
                    throw Exception("$str not a regular expression for a root")
                }
                // The empty regex only completes the when; fromDouble makes the parsing block
                // below get skipped.
                Regex("")
            }
        }
        if (str.matches(reg) && !fromDouble) {
            // An empty coefficient group means 1, and a lone "-" becomes "-1".
            aFraction = if (str.replace(reg, "$1").matches("".toRegex()))
                Fraction(1)
            else if (reg == Fraction.fractionReg) Fraction(str)
            else Fraction(str.replace(reg, "$1").let { return@let it + if (it == "-") "1" else "" })
            val bFraction = if (str.replace(reg, "$3").matches("".toRegex())) Fraction(
                1
            ) else if (reg == Fraction.fractionReg) Fraction(1) else
                Fraction(str.replace(reg, "$3"))
            val root = Root(aFraction, bFraction)
            root.rootDegree = rootDegree
            a = root.a
            b = root.b
            pi = root.pi
            // A radicand that is not a whole number is recorded as -1 in orgB.
            num = if (bFraction.den == 1L) bFraction.nom else -1L
        }
        orgB = num
        orgA = aFraction
        // If simplify changed the coefficient, the factor it moved out is shown back under the
        // root. For "√12", a = 2 and b = 3, so the step writes (a/aFraction)^2*3 under √.
        steps[1] = "${if (aFraction != Fraction(1)) aFraction.toString() else ""}${if (aFraction != a) "√(${(a/aFraction)}^$rootDegree*$b)" else "\u221A$b"}"
        steps[2] = toString()
    }
    // Moves every full rootDegree-th power among the radicand's prime factors into the coefficient
    private fun simplify() {
        if (b != 0L) {
            // Factors b by trial division, mapping each divisor to its multiplicity. For example,
            // b = 72 with degree 2 gives {2:3, 3:2}.
            val exponents = HashMap<Int, Int>()
            var i = b
            var radicand = 1
            // b restarts at 1 so that the final b *= radicand leaves only the unextracted
            // remainder.
            b = 1
            var c = 2
            while (i >= 2) {
                while (i % c == 0L) {
                    if (exponents.containsKey(c)) exponents[c] = exponents[c]!! + 1
                    else {
                        exponents[c] = 1
                    }
                    i /= c
                }
                c++
            }
            var fraction = Fraction(1)
            for (it in exponents) {
                val value = it.value
                // value / rootDegree counts the full powers that move into a, and the remainder
                // stays under the root. For 72 that gives a factor of 2¹·3¹ = 6 and a radicand of
                // 2¹·3⁰ = 2, so the result is 6√2.
                fraction *= Fraction((it.key.toDouble().pow((value / rootDegree))).toLong())
                radicand *= it.key.toDouble().pow((value % rootDegree)).toInt()
            }
            a *= fraction
            b *= radicand
        }
    }
    operator fun times(root: Root)= Root().apply{
        rootDegree = PGCD.ppcm(this@Root.rootDegree, root.rootDegree).toInt()
        a = root.a*this@Root.a
        // Each radicand is raised to the new degree divided by its own degree, so both share the
        // new degree before they are multiplied.
        b = (root.b.toDouble().pow(((rootDegree.toDouble()/root.rootDegree.toDouble())))).toLong()*(this@Root.b.toDouble().pow(((rootDegree.toDouble() / this@Root.rootDegree.toDouble())))).toLong()
        simplify()
    }
    operator fun plus(root: Root):Roots{
        val output = Roots()
        // Terms merge only when the radicands are equal; rootDegree and pi are not compared.
        if(b==root.b)
            output.add(Root().apply{
                a = root.a+this@Root.a
                b = this@Root.b
            })
        else {
            output.add(this@Root)
            output.add(root)
        }
        return output
    }
    operator fun div(root: Root)= Root().apply{
        rootDegree = PGCD.ppcm(this@Root.rootDegree, root.rootDegree).toInt()
        // Dividing by c·√d multiplies by √d/d, so root.b joins the denominator and root.b^(k-1)
        // goes under the root. With k = 2, √2/√3 gives a = 1/3 and b = 3·2 = 6.
        a = Fraction(this@Root.a.nom*root.a.den, root.b*this@Root.a.den*root.a.nom)
        b = (root.b.toDouble().pow((rootDegree.toDouble()*(root.rootDegree-1).toDouble()/root.rootDegree.toDouble()))).toLong()*(this@Root.b.toDouble().pow(((rootDegree.toDouble() / this@Root.rootDegree.toDouble())))).toLong()
        simplify()
    }
    /**
     * Builds a Root from the same a and b, then flips the sign of its coefficient's numerator.
     */
    operator fun unaryMinus()= Root(a, b).also { it.a.nom*=(-1) }
    override fun equals(other: Any?):Boolean {
        // simplify runs on this before comparing. Comparison is by double value, so 2√2 and √8 are
        // equal.
        simplify()
        return when(other){
            is Root -> this.toDouble()==other.toDouble()
            is Int -> this.toDouble()==other.toDouble()
            is Double -> this.toDouble()==other
            is Fraction -> this.toDouble()==other.toDouble()
            else -> false
        }
    }
    operator fun minus(root: Root)= plus(-root)
    /**
     * Any argument of an unlisted type compares as 0.
     */
    operator fun compareTo(any:Any):Int{
        return when(any){
            is Root -> toDouble().compareTo(any.toDouble())
            is Roots -> toDouble().compareTo(any.toDouble())
            is Fraction -> toDouble().compareTo(any.toDouble())
            is Int -> toDouble().compareTo(any.toDouble())
            is Double -> toDouble().compareTo(any)
            is Float -> toDouble().compareTo(any.toDouble())
            else -> 0
        }
    }
    fun toDouble()= a.toDouble() * (b.toDouble().pow(1/(rootDegree.toDouble()))) * Math.PI.pow(pi)
    override fun toString()= to()
    fun toTex()= to(true)
    private fun to(tex:Boolean = false):String {
        var pi = pi
        // A half in pi is shown as π under the root. At -0.5, pi drops by a further half so the
        // outside power stays whole; for example, pi = -0.5 prints π^(-1.0) outside and π inside.
        val piUnderRoot = when (pi%1) {
            .5 -> "π"
            -.5 -> {
                pi -= .5; "π"
            }
            else -> ""
        }
        val piStr = when (pi-pi%1) {
            1.0 -> "π"
            0.0 -> ""
            else-> "π^(${pi-pi%1})"
        }
        // A radicand of 1 prints only the coefficient and the π factor.
        return if(b == 1L) "${if (tex) a.toTex() else a}$piStr"
        else if (a.toDouble() == 1.0){
            if(!tex)(if (rootDegree == 2) "${piStr}√$b$piUnderRoot" else "$piStr($b$piUnderRoot)^(1/$rootDegree)") else if (rootDegree == 2)"${piStr}\\sqrt{$b$piUnderRoot}" else
                "${piStr}\\sqrt[$rootDegree]{$b$piUnderRoot}"
        }else if (b == 0L || a.toDouble() == 0.0) "0" else {
            if(!tex)(if (rootDegree == 2) "$a${piStr}√($b$piUnderRoot)" else "$a$piStr($b$piUnderRoot)^(1/$rootDegree)") else if (rootDegree == 2)"${a.toTex()}${piStr}\\sqrt{$b$piUnderRoot}" else
                "${a.toTex()}${piStr}\\sqrt[$rootDegree]{$b$piUnderRoot}"
        }
    }
    /**
     * Unlike times and div, this changes the receiver and returns it.
     */
    infix fun pow(i: Int): Root {
        a = a.power(i.toDouble())
        b = b.toDouble().pow(i).toLong()
        simplify()
        return this
    }
    /**
     * Returns a plain Double, not a Root.
     */
    fun pow(d: Double) = toDouble().pow(d)
    // 8: the value differs from this root, 0: not written in simplest form, 1: simplest form, 32: anything else
    fun checkSimplify(str1:String, last:Boolean = true):Int {
        val s: String = str1.replace("","");var answer:Root;var parsed = false
        try {
            // Any operator after the first character sends the text to CalcV2 as an expression;
            // parsed stays false, so the result is at best 0.
            if (s.contains(Regex("(?<=.)[+\\-*÷^]"))) throw Exception()
            // "2×√3" is rewritten to "2√3" so that it matches rootReg2.
            answer = Root(s.replace(Regex("(\\d)×(√)"), "$1$2"))
            parsed = true
        } catch (e: Exception) {answer = CalcV2(s, Root()).result.toRoot()}
        if(answer!=this)return 8
        // When last is false the result is 32. Next comes 0 if orgA, orgB or the degree differ
        // from this simplified root, or if the text was not parsed directly. Otherwise text in the
        // √ form or fraction form gives 32, and any other text gives 1.
        return if (!last||(answer.orgA.equals(0)&&a.equals(0)&&str1=="0")) 32
            else if(!(answer.orgA == a&&answer.orgB==b&&answer.rootDegree == rootDegree)||!parsed)0
            else if(rootReg2.matches(s)||Regex(Fraction.fractionReg.pattern).matches(s)||Regex("").matches(s)) 32 else 1
    }
    override fun hashCode(): Int {
        var result = rootDegree
        result = 31 * result + a.hashCode()
        result = 31 * result + b.hashCode()
        result = 31 * result + pi.hashCode()
        return result
    }
    fun toRoots() = Roots(this)
    companion object {
        fun sqrtDouble(d: Double): Double {
            // Builds √d with coefficient 1 and returns its numeric value.
            return Root(doubleB = d).toDouble()
        }

        const val RootChar = '\u221A'
        const val PiChar = 'π'
        private val rootReg = Regex("(.*)(sqrt\\()(.+)(\\))")
        private val rootReg2 = Regex("(.*)(√)(.+)")
        // Multiplies b by a square from 1² to 12², so the result simplifies to an integer
        // coefficient times the reduced root of b.
        fun random(b: Int)= Root(((Math.random()*12).toInt().toDouble()+1.0).pow(2).toLong()*b)
        // Builds the same kind of random radicand, but as text in "√(...)" form.
        fun randomString(b: Int)= "√(${((Math.random()*12).toInt().toDouble() + 1.0).pow(2).toInt()*b})"
    }
}
