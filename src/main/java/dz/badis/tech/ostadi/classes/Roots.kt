package dz.badis.tech.ostadi.classes

import kotlin.math.pow

class Roots : ArrayList<Root> {
    /**
     * Steps copied from the calculator by the string constructor; the other constructors and the
     * operator results leave it empty.
     */
    val steps: Unknowns.Steps = Unknowns.Steps()

    override fun contains(element: Root) = super.contains(element)
    override fun indexOf(element: Root) = super.indexOf(element)
    override fun lastIndexOf(element: Root) = super.lastIndexOf(element)
    override fun remove(element: Root): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int) = super.removeAt(index)

    constructor() : super()

    /**
     * Parses str with CalcV2 (the default) or Calc, seeded with Root(); the result may be one Root
     * or a whole Roots, and both are handled below.
     */
    constructor(str: String, useV2 : Boolean = true) : super() {
        var result: Any = Root()
        val calc = if(useV2) CalcV2(str, Root()) else Calc(str, Root())
        when (calc) {
            is CalcV2<*> -> {
                result = calc.result as Any
                steps.addAll(calc.steps)
            }
            is Calc<*> -> {
                result = calc.getResult() as Any
                steps.addAll(calc.steps)
            }
        }
        // drop the step before the last one when the last step has no root left
        if (!steps.last().contains("√")) {
            // The size check keeps at least two steps; with three steps, for example, the middle
            // one is removed.
            if (steps.size > 2) steps.removeAt(steps.size - 2)
        }
        when (result) {
            is Root -> this.add(result)
            is Roots -> this.addAll(result)
        }
        // Removes only the first term equal to Root("0"), as Root's equality decides.
        this.remove(Root("0"))
    }

    constructor(root: Root) : super() {
        this.add(root)
    }

    /**
     * 0 gives the one-term sum Root(1, 1), and 1 returns this same instance. An n above 1
     * multiplies n - 1 times, so a power of 3 makes two products, each simplified. A negative
     * power is computed as a Double and parsed back from its text through the string constructor.
     */
    fun pow(intPow: Int): Roots {
        var result = this
        if (intPow == 0) return Roots(Root(1, 1))
        if (intPow > 1) for (i in 2..intPow) result *= this
        else if (intPow < 0) result = Roots(this.pow(intPow.toDouble()).toString())
        return result
    }

    /**
     * Raises the numeric value of the whole sum, so the result is a plain Double and not an exact
     * form.
     */
    fun pow(doublePow: Double): Double = this.toDouble().pow(doublePow)

    /**
     * Multiplies every term of this by every term of the argument, so 2 and 3 terms give 6
     * products before simplify merges them. Any argument that is neither Root nor Roots gives an
     * empty result, which prints as "0".
     */
    operator fun times(any: Any): Roots {
        val result = Roots()
        when (any) {
            is Root -> for (i in this) result.add(i * any)
            is Roots -> for (i in this) for (j in any) result.add(i * j)
        }
        result.simplify()
        return result
    }

    /**
     * Joins both term lists and lets simplify combine like terms; any other argument type gives an
     * empty sum.
     */
    operator fun plus(any: Any): Roots {
        val result = Roots()
        when (any) {
            is Root -> {
                result.addAll(this)
                result.add(any)
            }
            is Roots -> {
                result.addAll(this)
                result.addAll(any)
            }
        }
        result.simplify()
        return result
    }
    /**
     * Negation multiplies each term by Root(-1, 1), and both minus overloads add the negated
     * operand.
     */
    operator fun unaryMinus() = this.times(Root(-1,1))
    operator fun minus(roots: Roots) = this.plus(-roots)
    operator fun minus(root: Root) = this.plus(-root)

    infix operator fun div(root: Root): Roots {
        val roots = Roots()
        for (i in this) roots.add(i / root)
        roots.simplify()
        return roots
    }

    /**
     * Only one- or two-term divisors are handled; zero terms, or three or more, throw. For x / (r0
     * + r1) the numerator becomes x(r0 - r1) and the denominator r0² - r1², which is turned into a
     * single Root from its Double value.
     */
    infix operator fun div(roots: Roots): Roots {
        val result = when (roots.size) {
            1 -> this.div(roots[0])
            // multiply by the conjugate so the denominator loses its roots
            2 -> this.times(roots[0] - roots[1]).div(Root((roots[0] * roots[0] - roots[1] * roots[1]).toDouble()))
            else -> throw Exception("cannot find results until now")
        }
        return result
    }

    operator fun compareTo(any: Any): Int {
        return when (any) {
            is Fraction -> this.toDouble().compareTo(any.toDouble())
            is Root -> this.toDouble().compareTo(any.toDouble())
            is Roots -> this.toDouble().compareTo(any.toDouble())
            is Int -> this.toDouble().compareTo(any.toDouble())
            is Float -> this.toDouble().compareTo(any.toDouble())
            is Double -> this.toDouble().compareTo(any)
            else -> 0
        }
    }

    override fun toString() = this.to()
    /**
     * Skips terms whose a or b is zero. The first positive term is written bare, later positive
     * ones get " + ", and negative ones get " - " followed by their negation. A negative first
     * term keeps the leading " - ", and an empty result becomes "0".
     */
    private fun to(tex: Boolean = false): String {
        var result = ""
        for (i in this) result += when {
            i.a.toDouble() == 0.0 || i.b == 0L -> ""
            i.a.toDouble() > 0 && result == "" -> if (!tex) i.toString() else i.toTex()
            i.a.toDouble() > 0 -> " + ${if (!tex) i.toString() else i.toTex()}"
            else -> " - ${if (!tex) (-i).toString() else (-i).toTex()}"
        }
        return if (result == "") "0" else result
    }
    fun toTex() = this.to(true)
    fun toDouble(): Double {
        var result = 0.0
        for (i in this) result += i.toDouble()
        return result
    }

    /**
     * Distinct b values in first-seen order, rebuilt on each read; simplify uses their positions
     * as indexes into its result.
     */
    private val listB: ArrayList<Long>
        get() {
            val arrayList = arrayListOf<Long>()
            for (i in this) if (!arrayList.contains(i.b)) arrayList.add(i.b)
            return arrayList
        }

    /**
     * Counts the characters of str that appear in chars, skipping index 0.
     */
    private fun count(str: String, chars: String): Int {
        var result = 0
        for (i in str.indices) if (i != 0) if (chars.contains(str[i])) result++
        return result
    }

    /**
     * Returns 8 when the parsed answer has a different term count or a Double value not exactly
     * equal. It returns 2 when the sign count is not size - 1, and 32 when last is false.
     * Otherwise it returns the outcome of the per-term checks.
     */
    fun checkSimplify(str: String, last: Boolean = false): Int {
        val calc = CalcV2(str, Root())
        val answer: Roots = toRoots(calc.result)
        if (size == answer.size && answer.toDouble() == this.toDouble()) {
            // count skips index 0, so a leading sign is not counted.
            if (count(str, "+-") != this.size - 1) {
                return 2
            }

            // A minus after a digit or ")" gets a "+" in front so each term keeps its own sign, e.g.
            // "2√(3)-√2" splits into "2√(3)" and "-√2".
            val split = str.replace(Regex("([\\d)])-"), "$1+-").split("+")

            var result = 32

            // With last set, each answer term must equal one of this sum's terms, and
            // Root.checkSimplify then grades that term.
            if (last) for (i in split.indices) {
                val root: Root = CalcV2(split[i], Root()).result.toRoot()

                var matched = false
                for (j in this.indices) {
                    // Once a term gives 0 (or 8), any later term finds no match and sets result to 0;
                    // 32 and 1 both mean the terms so far are in simplest form.
                    if (this[j] == root && (result == 32 || result == 1)) {
                        result = this[j].checkSimplify(split[i])
                        matched = true
                    }
                }
                if (!matched) {
                    result = 0
                    break
                }
            }
            return result
        } else {
            return 8
        }
    }

    // merge the terms that share the same b
    private fun simplify() {
        // Before the first term with the i-th b is met, result holds exactly i entries. So
        // result.size - 1 == i means that slot already exists, and the term is merged into it by
        // keeping the first term of the Root sum. For example, b values 5, 7, 5 give two slots:
        // the first and third terms merged, then the second.
        val listOfB = this.listB
        val result = Roots()
        for (i in listOfB.indices)
            for (j in this) if (j.b == listOfB[i]) if (result.size-1 == i) result[i] = (result[i] + j)[0] else result.add(j)
        this.clear()
        this.addAll(result)
    }


    companion object {
        /**
         * Builds a random expression string for levels 1 to 5, with any other level giving a
         * three-term form. int1 and int2 are drawn uniformly from values, since (Math.random() *
         * size).toInt() is an index from 0 to size - 1.
         */
        fun random(level: Int): String {
            var str = ""
            val values: ArrayList<Int> = arrayListOf(2, 3, 5, 6, 7, 11, 13, 14, 17, 19, 21, 23)
            val list = arrayListOf('+', '-')
            val int1 = values[(Math.random() * values.size).toInt()]
            val int2 = values[(Math.random() * values.size).toInt()]
            when (level) {
                // Level 1 is a product of two terms, with a third factor about 30% of the time.
                1 -> str += "${Root.random(int1)}×${Root.random(int2)}${if (Math.random() > 0.7) "×${Root.random(values[(Math.random() * values.size).toInt()])}" else ""}"

                // Level 2 is a factor times a bracketed sum or difference; the factor reuses int1
                // about 65% of the time.
                2 -> str += "${if (Math.random() >= 0.35) Root.randomString(int1) else Root.randomString(values[(Math.random() * values.size).toInt()])}(${Root.random(int1)} ${list[(Math.random() * list.size).toInt()]} ${
                    Root.randomString(int2)
                })"

                // Level 3 joins two or three terms, all built from int1, with random signs.
                3 -> str += "${Root.random(int1)}${list[(Math.random() * list.size).toInt()]}${Root.random(int1)}${if (Math.random() > 0.7) "${list[(Math.random() * list.size).toInt()]}${Root.random(int1)}" else ""}"

                4 -> str += Root.randomString(int1)

                // Level 5 is a quotient in one of two forms, each chosen half of the time.
                5 -> str += if (Math.random() >= 0.5) "(${Root.randomString(int1)})÷${Root.randomString(int2)})" else "(${Root.random(
                    int1
                )}) ÷ (${Root.random(int2)})"

                else -> str += "${Root.randomString(int1)}${list[(Math.random() * list.size).toInt()]}${Root.randomString(int1)}${
                    list[(Math.random() * list.size).toInt()
                    ]
                }${Root.randomString(int1)}"
            }
            return str
        }
    }
}
