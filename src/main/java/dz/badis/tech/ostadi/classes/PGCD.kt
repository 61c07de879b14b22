/*
 * Computes the greatest common divisor (PGCD) of two integers and records the working steps. The
 * two-argument constructor stores the inputs and runs either the subtraction method or Euclidean
 * division on their absolute values. Either method fills the shared steps object and sets the
 * stored result. The companion also offers a plain pgcd, ppcm, and random exercise generation.
 */
package dz.badis.tech.ostadi.classes

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PGCD {
	val steps = Unknowns.Steps()
	private var pgcd = 1
	var a = 0
	var b = 0

	companion object {
		const val MINUS = 1
		const val DIV = 2
		fun pgcd(nums: ArrayList<Int>): Int {
		return pgcd(nums[0], nums[1])
	}

		fun ppcm(a: Int, b: Int): Int {
		val steps = "$a , $b"
		println(steps)
		// Uses a*b divided by the gcd; for 4 and 6 this is 24 / 2 = 12.
		return (a * b) / pgcd(a, b)
	}

	/**
	 * Repeatedly replaces the pair with (|x-y|, min) until one value is zero; for example, 12,8
	 * gives 4,8, then 4,4, then 0,4, so the result is 4. The result is at least 1, so pgcd(0,0)
	 * returns 1.
	 */
	fun pgcd(a: Int, b: Int): Int {
		var x = a
		var y = b
		var diff = 1
		while (x != 0 && y != 0) {
			diff = abs(x - y); y = min(x, y); x = diff
		}
		return max(max(x, y), 1)
	}
		private fun pgcdMinus(pgcd: PGCD, a: Int, b: Int): Int {
			pgcd.steps.clear()
			pgcd.steps.isEquation = true
			pgcd.steps.symIndex = 0
			var x = a
			var y = b
			var diff = 1
			while (x != 0 && y != 0) {
				diff = abs(x - y)
				// Each added step pairs the text max-min with the difference set just before it as
				// the right side.
				pgcd.steps.rightSide = "$diff"
				pgcd.steps.add("${max(x, y)}-${min(x, y)}")
				y = min(x, y)
				x = diff
			}
			// Unlike pgcd, this returns 0 when both inputs are 0.
			pgcd.steps.rightSide = "${max(x, y)}"
			pgcd.steps.add("PGCD($a,$b)")
			return max(x, y)
		}
		private fun pgcdDiv(pgcd: PGCD,a: Int, b: Int): Int {
			var x = max(a, b)
			var y = min(a, b)
			var z = 0
			pgcd.steps.clear()
			pgcd.steps.isEquation = true
			pgcd.steps.symIndex = 0
			// With a zero input the loop is skipped and the result is the other number.
			if (a != 0 && b != 0){
				while (y != 0) {
					// Each step writes x as y times the quotient plus the remainder, for example
					// 48 = 18 * 2 + 12, before moving on to the pair (y, remainder).
					pgcd.steps.rightSide = "$y * ${x / y} + ${x % y}"
					pgcd.steps.add("$x")
					z = y
					y = x % y
					x = z
				}
			} else x = max(a, b)
			pgcd.steps.rightSide = "$x"
			pgcd.steps.add("PGCD($a,$b)")
			return x
		}

fun random(maxNum:Int) : ArrayList<Int> {
	val nums : ArrayList<Int> = ArrayList()
	val first = Math.random()
	val second = Math.random()
	// common factor shared by both numbers
	val factor = (Math.random() * maxNum).toInt() + 1
	nums.add(((first * maxNum).toInt() + 1) * factor)
	nums.add(((second * maxNum).toInt() + 1) * factor)
	return nums
}

/**
 * Levels 2 and 3 get the two numbers as "a,b"; other levels get the text PGCD(a,b).
 */
fun randomExo(mLevel: Int) =
	if(mLevel in arrayListOf(2,3))random(50).joinToString(",")
	else random(50).let { "PGCD(${it[0]}" + ",${it[1]})" }
	}

	// constructors
	constructor()
	constructor(a: Int, b: Int, way: Int = MINUS) {
		this.a = a
		this.b = b
		// Any way other than MINUS uses the division method. Both methods run on absolute values,
		// while a and b keep their signs.
		this.pgcd = if (way == MINUS)
			pgcdMinus(this, abs(a), abs(b))
		else
			pgcdDiv(this, abs(a), abs(b))
	}

	override fun toString(): String {
		return this.pgcd.toString()
	}

	fun toInt(): Int = pgcd

}
