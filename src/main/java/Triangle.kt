/*
 * Holds a triangle's three sides and three angles in lists indexed 0 to 2, where neighbours wrap
 * round, and fills in missing values with the law of cosines. The methods write into the same
 * lists that were given to the constructor.
 */
import kotlin.math.roundToInt

class Triangle {
  var long:ArrayList<Double> = arrayListOf(-1.0,-1.0,-1.0)
  var angle:ArrayList<Double> = arrayListOf(0.0,0.0,0.0)
  var name:String="ABC"
  constructor(long2: ArrayList<Double>){
long=long2
  }
  constructor(long2: ArrayList<Double>,angle2:ArrayList<Double>){
    long=long2
    angle=angle2
  }
  fun defineAngles(){
   defineAngle(0)
    defineAngle(1)
    defineAngle(2)
  }

  /**
   * angle[pos] lies between sides before and pos, opposite side after. For sides 3,4,5 at pos 0,
   * before is 2 and after is 1, so cos = (25+9-16)/(2*5*3) = 0.6, and acos gives about 0.93 rad.
   */
  fun defineAngle(pos:Int){
    var before: Int =pos-1
    before=if(before<0)2 else before
    var after: Int =pos+1
    after=if(after>2)0 else after
    val cosNumerator=long[before]*long[before]+long[pos]*long[pos]-long[after]*long[after]
    val cosDenominator=2*long[before]*long[pos]
    val cos=cosNumerator/cosDenominator
    val alpha:Double=Math.acos(cos)
   angle[pos]=alpha
  }

  /**
   * angle[before] lies between sides after and before, opposite side pos, matching how defineAngle
   * lays the angles out.
   */
  fun defineLong(pos:Int){
    var before: Int =pos-1
    before=if(before<0)2 else before
    var after: Int =pos+1
    after=if(after>2)0 else after
    val a=long[before]*long[before]+long[after]*long[after]
    val b=2*long[before]*long[after]*Math.cos(angle[before])
    long[pos]=Math.sqrt(a-b)
  }

  fun angleDegree():ArrayList<Double>{
    val ret= arrayListOf(0.0,0.0,0.0)
    var i=0
    for(el in angle){
      // Radians are converted and rounded to whole degrees; a NaN angle (sides that make no
      // triangle) stays NaN.
      ret[i]=if(el.isNaN()) el else Math.toDegrees(el).roundToInt().toDouble()
      i++
    }
    return ret
  }
}
