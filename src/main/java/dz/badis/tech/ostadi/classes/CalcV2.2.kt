package dz.badis.tech.ostadi.classes

import android.annotation.SuppressLint

/**
 * Maps each supported numeric type to a Double. Any other type, including Long, yields 0.0.
 */
fun <E> toDouble(value: E): Double {
    return when (value) {
        is Int -> (value as Int).toDouble()
        is Double -> value as Double
        is String -> (value as String).toDouble()
        is Roots -> (value as Roots).toDouble()
        is Root -> (value as Root).toDouble()
        is UnknownV2 -> (value as UnknownV2).toDouble()
        is Fraction -> (value as Fraction).toDouble()
        is Rational -> (value as Rational).toDouble()
        is Power -> (value as Power).toDouble()
        is Complex -> toDouble(value)
        else -> {
            0.0
        }
    }
}

/**
 * Branch order matters. Complex, Rational and Power are tested on lhs only, and e is cast to that
 * type, so a mismatched e throws ClassCastException. A mixed Int and Double pair reaches the else
 * branch and throws.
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
        // Roots is tested before Root, so a Root or scalar meeting a Roots is lifted with toRoots.
        lhs is Roots -> {
            lhs + toRoots(e)
        }
        // Swapping operands here relies on addition being commutative. minus and div keep
        // toRoots(lhs) on the left instead.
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
        // The operand order is kept, since subtraction is not commutative.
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
            base.pow(toDouble(any)) as E
        }
        is UnknownV2 -> {
            // The exponent must itself be an UnknownV2 here; any other type throws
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
            base.power(toDouble(any).toInt()) as E
        }
        is Int -> {
            // The result is truncated toward zero, so 2 to the power -1 gives 0.
            Math.pow(base.toDouble(), toDouble(any)).toInt() as E
        }
        is Double -> {
            Math.pow(base, toDouble(any)) as E
        }

        else -> {
            // Unsupported base types are returned unchanged rather than raising an error.
            base
        }
    }
}

/**
 * Scalars are wrapped as a single Root(value, 1). An unsupported type yields an empty Roots.
 */
fun <E> toRoots(value: E): Roots {
    return when (value) {
        is Int -> (Roots(Root((value as Int).toLong(), 1))) as Roots
        is Long -> (Roots(Root(value as Long, 1))) as Roots
        is Double -> (Roots(Root((value as Double), 1.0))) as Roots
        is Fraction -> (Roots(Root((value as Fraction), 1))) as Roots
        is Root -> (Roots((value as Root))) as Roots
        is Roots -> (value as Roots)
        else -> {
            Roots()
        }
    }
}

@SuppressLint("DefaultLocale")
fun format(value: Double, digits: Int): String {
    // Formats with the default locale, so the decimal separator may be a comma, which deleteZeros
    // does not treat as a decimal point.
    return String.format("%." + digits + "f", value)
}

// Drops leading zeros and, for decimals, trailing zeros
fun deleteZeros(text: String): String {
    val listOfError: MutableList<Int> = arrayListOf()
    // text must be non-empty, and at least two characters long when it starts with '0'. "0.50"
    // keeps its leading zero and becomes "0.5".
    if (text[0] == '0' && text[1] != '.') {
        listOfError.add(0)
        // Index 0 is added again here; duplicates are harmless because only membership is checked.
        // "007" becomes "7", and "000" becomes empty.
        for ((i) in text.withIndex()) if (text[i] == '0') listOfError.add(i) else break
    }
    // Only text containing '.' is trimmed at the end, so "100" stays as is, while "3.000" becomes
    // "3." with the point kept.
    if (text.contains('.')) for (i in text.length - 1 downTo 0) if (text[i] == '0') listOfError.add(i) else break
    var result = ""
    for (i in text.indices) if (i !in listOfError) result = "${result}${text[i]}"
    return result
}
