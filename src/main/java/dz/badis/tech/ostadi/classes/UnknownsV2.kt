package dz.badis.tech.ostadi.classes

/**
 * Ordered list of terms; like terms are merged by adding or subtracting their coefficient `a`
 * rather than by keeping duplicate entries.
 */
class UnknownsV2() : ArrayList<UnknownV2>() {

    val steps = Unknowns.Steps()
    var constant = UnknownV2()

    constructor(unknownV2: UnknownV2) : this() {
        this.add(unknownV2)
    }

    /**
     * Parses the expression with CalcV2, which yields either a single term or a term list, and
     * keeps the calculation steps.
     */
    constructor(string: String) : this() {
        val cal = CalcV2(string,UnknownV2())
        if (cal.result is UnknownV2)
            this.add(cal.result as UnknownV2)
        else
            this.addAll(cal.result as UnknownsV2)
        // first constant term (x with power 0)
        for (ii in this)
            if (ii.varName=="x" && ii.powers.last()==0.0){
                constant = ii
                break
            }
        steps.addAll(cal.steps)
    }

    override operator fun contains(element: UnknownV2): Boolean
        = super.contains(element)

    override fun indexOf(element: UnknownV2): Int = super.indexOf(element)

    override fun lastIndexOf(element: UnknownV2): Int = super.lastIndexOf(element)

    override fun remove(element: UnknownV2): Boolean = super.remove(element)

    override fun removeAt(index: Int): UnknownV2 = super.removeAt(index)

    operator fun plus(other: UnknownV2): UnknownsV2
            = plusMinus(other,true)

    operator fun minus(other: UnknownV2): UnknownsV2
            = plusMinus(other, false)

    operator fun plus(others: UnknownsV2): UnknownsV2
            = plusMinus(others, true)

    operator fun minus(others: UnknownsV2): UnknownsV2
            = plusMinus(others, false)

    /**
     * Each product is built as other * term, with other on the left.
     */
    operator fun times(other: UnknownV2): UnknownsV2{
        val o = UnknownsV2()
        o.addAll(this)
        val u = UnknownsV2()
        for (ii in o)
            u.add(other * ii)
        return u
    }

    operator fun div(other: UnknownV2): UnknownsV2{
        val o = UnknownsV2()
        o.addAll(this)
        val u = UnknownsV2()
        println("pass")
        for (ii in o)
            u.add(ii / other)
        return u
    }

    /**
     * Division happens only when others holds exactly one term; any other size returns an
     * unchanged copy.
     */
    operator fun div(others: UnknownsV2): UnknownsV2{
        val o = UnknownsV2()
        o.addAll(this)
        if (others.size==1) {
            val u = UnknownsV2()
            for (ii in o)
                u.add(ii / others[0])
            return u
        } else
            return o
    }

    /**
     * Products are combined with plus, so like terms from different pairs collapse into one, e.g.
     * (x+1)*(x+1) gives three terms, not four.
     */
    operator fun times(others: UnknownsV2): UnknownsV2{
        var z = UnknownsV2()
        for (ii in this)
            for (io in others)
                z = z + ii*io
        return z
    }

    operator fun unaryMinus():UnknownsV2{
        val z = UnknownsV2()
        for (i in this)
            z.add(i.unaryMinus())
        return z
    }

    /**
     * A like term found first is replaced in the copy by the sum and the loop stops, so this list's
     * terms are left as they were. A term with no match is appended only after the last existing
     * term has been checked, and is negated when subtracting.
     */
    private fun plusMinus(other: UnknownV2, isPlus: Boolean): UnknownsV2{
        val ll = UnknownsV2()
        ll.addAll(this)
        if (ll.isEmpty()) ll.add(if (isPlus) other else other.unaryMinus())
        else {
            var ii = 0
            for (i in this) {
                if (i.like(other)) {
                    ll[ii] = (if (isPlus) i + other else i - other)[0]
                    break
                } else if (ii == size - 1) ll.add(if (isPlus) other else other.unaryMinus())
                ii++
            }
        }
        return ll
    }

    /**
     * Term order is ignored; only the size and membership of each term are compared. A single term
     * equals a one-term list holding it.
     */
    override fun equals(other: Any?): Boolean {
        when (other) {
            is UnknownsV2 -> {
                if (this.size == other.size) {
                    for (i in this)
                        if (!other.contains(i)) return false
                    return true
                }
                return false
            }
            is UnknownV2 -> return this.size == 1 && this[0] == other
            else -> return false
        }
    }

    /**
     * Indices in `used` stop one term of others from merging twice. A merge puts a new term in
     * the copy, so this list's terms are left as they were. Unmatched terms of others are appended
     * while the last term of this is being checked, or all at once when this is empty.
     */
    private fun plusMinus(others: UnknownsV2, isPlus: Boolean): UnknownsV2{
        // indices of others already merged into a like term
        val used = ArrayList<Int>(0)
        val ll = UnknownsV2()
        ll.addAll(this)
        if (ll.isEmpty()) ll.addAll(if (isPlus) others else others.unaryMinus())
        var ii = 0
        for (i in this) {
            var io = 0
            for (j in others) {
                if (!used.contains(io)) {
                    if (i.like(j)) {
                        ll[ii] = (if (isPlus) ll[ii] + j else ll[ii] - j)[0]
                        used.add(io)
                    } else if (ii == size - 1) ll.add(if (isPlus) j else j.unaryMinus())
                }
                io++
            }
            ii++
        }
        return ll
    }

    /**
     * p = 0 gives the constant 1. For p of 2 or more, the copy is multiplied by this p - 1 times,
     * so p = 3 gives this*this*this.
     */
    fun pow(p: Int): UnknownsV2{
        var j = UnknownsV2()
        j.addAll(this)
        when{
            p == 0 -> j = UnknownsV2("1")
            p == 1 -> return j
            else -> for (i in 2..p) j *= this
        }
        return j
    }

    /**
     * Returns the coefficient of the first term with that variable name, or 0 when none matches.
     * A constant (x with power 0) is not an x term.
     */
    fun getFactorOf(string: String): Roots{
        for (i in this)
            if (i.varName==string && i.powers.last()!=0.0) return i.a
        return Roots("0")
    }

    /**
     * Only a single constant term has a numeric value; every other shape reads as 0.0.
     */
    fun toDouble(): Double{
        if (size==1&&this[0].varName=="x"&&this[0].powers[0]==0.0)
            return this[0].a.toDouble()
        else return 0.0
    }

    /**
     * Zero-coefficient terms are skipped. " + " goes only before non-negative terms after the
     * first, because negative terms print their own sign. An empty result prints "0".
     */
    override fun toString(): String {
        var z = ""
        for (i in this)
            if (i.a.toDouble()==0.0)
                continue
            else
                z += ( if (i.a >= 0 && z != "")
                    " + $i"
                else
                    i.toString() )
        return if (z=="") "0" else z
    }

}
