/*
 * Represents a complex number whose real and imaginary parts are each a Roots value. It is built
 * either from two parts or by parsing a string, with each piece evaluated through CalcV2. The
 * arithmetic operators each build a fresh Complex and combine the parts with the Roots operators.
 * div multiplies by the conjugate of a copy, then divides both parts by the squared modulus.
 */
package dz.badis.tech.ostadi.classes

class Complex (
  var real : Roots = Roots(Root(0,1))
, var img  : Roots = Roots(Root(0,1))
){
  /**
   * A leading sign is stripped before splitting and put back on the first piece. Pieces without
   * 'i' become the real part through CalcV2, and pieces with 'i' become the imaginary part with
   * the 'i' blanked out.
   */
  constructor(str:String):this(){
    var s = str
    if("-+".contains(str[0]))
      s = str.removeRange(0..0)
    if(s.contains(Regex(""))){
      val a = s.split(Regex("")).toTypedArray()
      if("-+".contains(str[0])){
        a[0] = "${str[0]}${a[0]}"
      }
      a.forEach { a_str ->
          if(!a_str.contains('i'))
            real = CalcV2(a_str,Root(0,1)).result.toRoots()
          else
          img = Roots(a_str.replace('i',' '))
        }
      }
    else {
      if(!str.contains('i'))
        real = CalcV2(str,Root(0,1)).result.toRoots()
      else
        img = when(str) {
          "" -> Roots(Root(1,1))
          "" -> Roots(Root(-1,1))
          else -> CalcV2( str.replace('i',' '), Root(0,1)).result.toRoots()
        }
      }
    }
    /**
     * Negates the imaginary part in place and returns the same object, so a caller that still
     * needs the original number must copy it first.
     */
    fun conjugate() : Complex {
    this.img = -img
    return this
  }
  operator fun plus(comp: Complex):Complex{
    val c=  Complex()
    c.real = this.real  +  comp.real  //  a + c
    c.img  = this.img   +  comp.img   //  b + d
    return c
  }
  operator fun minus(comp: Complex):Complex{
    val c=  Complex()
    c.real = this.real - comp.real    //  a - c
    c.img  = this.img  - comp.img     //  b - d
    return c
  }

  operator fun times(comp: Complex):Complex{
    val c=  Complex()
    //  ( a * c )-( b * d )->  real: (a*c-b*d)
    c.real = (this.real * comp.real) - (this.img  * comp.img )
    //  ( c * b )+( a * d )->  img : (c*b+a*d)
    c.img = (comp.real * this.img ) + (comp.img  * this.real)
    return c
  }

  operator fun div(comp: Complex):Complex{
    // conjugate of a copy, so the divisor itself is left unchanged
    val c = this * Complex(comp.real, comp.img).conjugate()
    // Squared modulus of the divisor, c² + d². For example, dividing by 1 + 1i gives 2, so
    // (a+bi)/(1+i) becomes (a+bi)(1-i)/2.
    val denominateur  = comp.real * comp.real + comp.img  * comp.img
    c.real = c.real / denominateur
    c.img = c.img / denominateur
    return c
  }

  /**
   * A non-Complex value counts as equal only when this number has a zero imaginary part and its
   * real part equals that value converted with toRoots.
   */
  override fun equals(other: Any?): Boolean {
    return if(other is Complex)
    this.real == other.real && this.img == other.img
    else
      if(this.img == Roots(Root(0,1)))
        this.real == other.toRoots()
      else
         false
  }


  /**
   * Evaluates the answer string as a Complex and returns a score map. It gives key 8 with 0 when
   * the answer differs from this number; otherwise it gives key 32 with 32, or with 0 when the
   * answer uses 'i' more than once.
   */
  fun check(str: String) : HashMap<Int,Int>{
    val result = HashMap<Int,Int>()
    val c = CalcV2(str,Complex()).result as Complex
    if(c != this){
      return hashMapOf(8 to 0)
    }else{
      if(countChar('i',str) > 1)
        result[32] = 0
      else
        result[32] = 32
    }
    return result
  }

  private fun countChar(char: Char,str : String): Int {
    var i = 0
    str.forEach {
      i += (if(it == char)1 else 0)
    }
    return i
  }

  override fun toString(): String {
    // A zero real part is left out of the text unless the imaginary part is also zero, in which
    // case the whole number prints as 0.
    val first  = if(real==Roots(Root(0,0))) if(this.img.toDouble() == 0.0) "0" else "" else "$real"
    // A plus sign is written only between a printed real part and a positive imaginary part; a
    // negative imaginary part gets no separate sign here.
    val symbole= if((img.toDouble() > 0) && (first != ""))"+ " else ""
    val second = StringBuilder().append(
      if(this.img.toDouble()!=0.0)
        when {
          this.img.toDouble() == 1.0 -> ""
          this.img.toDouble() == -1.0-> ""
          img.size > 1 -> "(${img}"
          else           -> "${img}"
        }
      else
        ""
    ).toString()
    return "$first $symbole$second"
  }
}
