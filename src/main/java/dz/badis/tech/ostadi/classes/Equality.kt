/*
 * Checks whether an equation or inequality string holds for given variable values. The constructor
 * finds the first comparison operator and splits the text around it. checkFor puts each value in
 * place of its variable, evaluates both sides with CalcV2 in the chosen number type, and compares
 * the results. opType is state that checkFor overwrites on each call.
 */
package dz.badis.tech.ostadi.classes

class Equality(val string : String) {
  val oper = charArrayOf('=','>','<','≥','≤')
  /**
   * Index of the first operator character found, matching the EQUAL to LEQ constants. A string
   * with no operator makes indexOfAny return -1, and the character lookup then throws.
   */
  var opType = oper.indexOf(string[string.indexOfAny(oper)])
  /**
   * Only the text before and after the first occurrence of that operator is kept; anything after a
   * second occurrence is ignored.
   */
  private val leftSide  = string.split(oper[opType])[0]
  private val rightSide = string.split(oper[opType])[1]
  companion object {
    const val EQUAL = 0
    const val GREATER= 1
    const val LESS  = 2
    const val GEQ   = 3
    const val LEQ   = 4
    //---------
    const val INT   = 1
    const val DOUBLE= 2
    const val FRACTION = 3
    const val ROOT  = 4
    const val ROOTS = 5
    const val COMPLEX = 6
  }
  fun checkFor(varNames: String, values: String, varType: Int = INT,  isEquation: Boolean = true): Boolean{
    // With isEquation true, the operator in the text is ignored and both sides are compared for
    // equality.
    opType = if (isEquation) EQUAL else oper.indexOf(string[string.indexOfAny(oper)])
    // Names and values are semicolon-separated and matched by position, for example "x;y" with
    // "2;3". Whitespace is removed first.
    val v = varNames.replace("\\s".toRegex(),"").split(';')
    val a = values.replace("\\s".toRegex(),"").split(';')
    // Inserts a multiplication sign after a digit that is followed by a letter or bracket, so 2x
    // becomes 2*x. It also turns a minus at the start or after '(' into 0-, so -x becomes 0-x.
    var left = leftSide.replace("(\\d)([a-z(])".toRegex(), "$1*$2").replace("(^|\\()\\s*-".toRegex(), "$10-")
    var right= rightSide.replace("(\\d)([a-z(])".toRegex(), "$1*$2").replace("(^|\\()\\s*-".toRegex(), "$10-")
    //------
    var iv = 0
    while(iv < v.size){
      // Each value is wrapped in parentheses so that, for x = -2, 3*x becomes 3*(-2) rather than
      // 3*-2.
      left = left.replace(v[iv],"(${a[iv]})")
      // The index advances only here, after both sides have used it.
      right = right.replace(v[iv],"(${a[iv++]})")
    }
    return when(varType){
      INT -> {
        val l = CalcV2(left,1).result as Int
        val r = CalcV2(right,1).result as Int
        compare(l, r,opType)
        }
      DOUBLE -> {
        val l = CalcV2(left,1.0).result as Double
        val r = CalcV2(right,1.0).result as Double
        compare(l, r,opType)
      }
      FRACTION -> {
        val l = CalcV2(left,Fraction()).result as Fraction
        val r = CalcV2(right,Fraction()).result as Fraction
        compare(l, r,opType)
      }
      in arrayListOf(ROOT,ROOTS) -> {
        compare(
          CalcV2(left,Root(0,1)).result.toRoots().toDouble(),
          CalcV2(right,Root(0,1)).result.toRoots().toDouble(),
          opType
        )
      }
      // Complex values ignore opType and are compared only for equality.
      COMPLEX ->{
        val l = CalcV2(left,Complex()).result as Complex
        val r = CalcV2(right,Complex()).result as Complex
        l == r
        }
      else    ->{
        val l = CalcV2(left,1).result as Int
        val r = CalcV2(right,1).result as Int
        compare(l, r,opType)
       }
    }
  }
  private fun compare(l1: Any, l2: Any, opType:Int = EQUAL) =
  when(opType){
    // Values are computed in Double, so equal sides may differ by a rounding error.
    EQUAL  -> Math.abs(toDouble(l1) - toDouble(l2)) < 1e-9
    GREATER -> toDouble(l1) >  toDouble(l2)
    LESS   -> toDouble(l1) <  toDouble(l2)
    GEQ    -> toDouble(l1) >= toDouble(l2)
    LEQ    -> toDouble(l1) <= toDouble(l2)
    else   -> toDouble(l1) == toDouble(l2)
  }
}
