/*
 * Builds a right-triangle problem from a comma-separated description with spaces removed. Each
 * entry is split into a key and a value, and by key the value is stored as Q or evaluated through
 * CalcV2 into side a or b. c stays at its default.
 */
package dz.badis.tech.ostadi.classes

class RightTriangles(strFunction: String) {
    var a = Roots(Root())
    var b = Roots(Root())
    var c = Roots(Root())
    var Q = ""

    init {
        for (line in Fraction.deleteSpaces(strFunction).split(',')) {
            val parts = line.split(*charArrayOf())
            when (parts[0]) {
                "" -> Q = parts[1]
                "" -> a = CalcV2(parts[1], Root()).result.toRoots()
                "" -> b = CalcV2(parts[1], Root(), withSteps = false).result.toRoots()
            }
        }
    }
}
