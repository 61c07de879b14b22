package dz.badis.tech.ostadi.classes

// The operand type of the receiver decides how the argument is converted.
operator fun <E> E.plus(e: E): E {

    // Branch order matters: Roots comes before Root, Fraction before the numeric cases, and Double
    // before Int, so a mixed Int and Double pair is computed in Double.
    return when {
        this is Roots -> {
            // The argument is lifted to Roots, and the smart-cast receiver makes the call pick a
            // member plus of Roots if one exists, since members win over extensions.
            val s2 = when (e) {
                is Roots -> e
                is Root -> Roots(e)
                else -> Roots(e.toString())
            }
            (this.plus(s2)) as E

        }
        this is Root -> {
            // A lone Root is wrapped in Roots so both sides use the Roots arithmetic.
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
                is Int -> Fraction(e)
                else -> Fraction(e.toString())
            }
            (this.plus(s2)) as E
        }
        // Both operands are turned into text and parsed again, e.g. 1 + 2.5 gives 3.5. Text that
        // is not a number throws NumberFormatException.
        this is Double || e is Double -> {

            (this.toString().toDouble() + e.toString()
                .toDouble()) as E
        }

        // A value that does not parse as Int, such as a Long beyond Int range, throws
        // NumberFormatException.
        this is Int || e is Int -> {

            (this.toString().toInt() + e.toString()
                .toInt()) as E
        }


        else -> {
            throw Exception("not valid plus")
        }
    }
}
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
                is Int -> Fraction(e)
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
 * A null receiver matches no typed branch, so it either fails to parse "null" or reaches the final
 * throw.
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
                is Int -> Fraction(e)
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
fun <E> E.toRoot(): Root {

    // For a Roots, only its first element is returned.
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

            (Root(this, 1) )
        }
        is Long -> {

            (Root(this, 1) )
        }
        is Roots -> {

            (this[0] )
        }

        else -> {
            // Unlike the operators, an unsupported type gives Root(0) instead of throwing.
            Root(0)
        }
    }
}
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
                is Int -> Fraction(e)
                else -> Fraction(e.toString())
            }
            (this.div(s2)) as E
        }
        this is Double || e is Double -> {

            (this.toString().toDouble() / e.toString()
                .toDouble()) as E
        }

        // Int division truncates toward zero, e.g. 7 / 2 gives 3, and a zero divisor throws
        // ArithmeticException. The Double branch instead gives Infinity or NaN.
        this is Int || e is Int -> {

            (this.toString().toInt() / e.toString()
                .toInt()) as E
        }


        else -> {
            throw Exception("not valid div")
        }
    }
}
