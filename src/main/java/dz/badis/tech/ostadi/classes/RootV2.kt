/*
 * Holds a coefficient a and a radicand b as Fractions, read from text around '√'. toString prints
 * the coefficient, then the radicand only when it differs from a default Fraction.
 */
package dz.badis.tech.ostadi.classes

class RootV2 {
    var a = Fraction()
    var b = Fraction()
    constructor(str:String)
    {
        if('√' in str){
            val list = str.split(*charArrayOf())
            if (list[0].isNullOrBlank()) {
                b = Fraction(list[1])
            } else {
                a = Fraction(list[0])
                b = Fraction(list[1])
            }
        }else{
            a =  Fraction(str)
        }
    }
    constructor(){
    }
    override fun toString(): String {
        return "${a}${if(b!= Fraction())"${b}" else ""}"
    }
}
