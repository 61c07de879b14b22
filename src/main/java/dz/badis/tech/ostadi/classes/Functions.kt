/*
 * Models a linear function f(x)=ax+b exercise: it holds the coefficients and up to two points,
 * works out whichever value the question Q asks for, and records the working as step strings. Both
 * constructors fill the fields and then call getAnswers, so rightSide, qInt and steps are ready
 * afterward. check passes a student's answer lines through analyse, which classifies each line and
 * groups consecutive lines of the same kind, then compares each group with the stored values
 * through Answers. The companion builds random question strings in the same comma-separated
 * "key=value" form that the string constructor parses.
 */
package dz.badis.tech.ostadi.classes

import dz.badis.tech.ostadi.classes.Answers.Companion.CORRECT
import dz.badis.tech.ostadi.classes.Answers.Companion.NOT_FINISH_YET
import dz.badis.tech.ostadi.classes.Answers.Companion.PUBLISH
import dz.badis.tech.ostadi.classes.Answers.Companion.WRONG

class Functions {
    /**
     * The empty Roots() value marks a slope that is not yet known; the "b" branch of getAnswers
     * computes a from two points only when a still equals it.
     */
    var a = Roots()
    /**
     * Roots(Root(0, 0)) marks a zero or absent intercept: it is left out of the printed formula,
     * it selects the through-origin case for "f(x)", and it makes getAnswers compute b.
     */
    var b = Roots(Root(0, 0))
    var x1 = Roots()
    var y1 = Roots()
    var x2 = Roots(Root(0, 0))
    var y2 = Roots(Root(0, 0))
    /**
     * Question code set by getAnswers (a=1, b=2, x=3, y=4, f(x)=5), the same codes getQuestionInt
     * returns; check compares it with each group's code to see whether the asked value was
     * answered.
     */
    var qInt = 1
    var Q = ""
    /**
     * The computed expression for f; check compares question-type-1 answer lines against it.
     */
    var rightSide = Unknowns()
    var leftSide = "f(x)="
    val steps = Unknowns.Steps()

    constructor(a: Roots = Roots(), b: Roots = Roots(Root(0, 0)), x1: Roots = Roots(), y1: Roots = Roots(), x2: Roots = Roots(), y2: Roots = Roots(), Q: String = ""){
        steps.isEquation = true
        this.a = a
        this.b = b
        this.x1 = x1
        this.x2 = x2
        this.y1 = y1
        this.y2 = y2
        this.Q = Q
        getAnswers()
    }

    /**
     * Parses text such as "a=2,b=3,x1=1,Q=f(x1)"; each value is evaluated with CalcV2, and keys
     * not listed below (such as u, o or m) are ignored.
     */
    constructor(strFunction: String){
        val data = Fraction.deleteSpaces(strFunction).split(',')
        for(s in data){
            val ps = s.split('=')
            when(ps[0]){
                "x1" -> this.x1 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "x2" -> this.x2 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "y1" -> this.y1 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "y2" -> this.y2 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "a" -> this.a = CalcV2(ps[1], Root()).result.toRoots()
                "b" -> this.b = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                in arrayListOf("Q", "q") -> this.Q = ps[1]
            }
        }

        // Runs after every pair is read, so the answer is derived from the complete set of inputs.
        getAnswers()
    }

    /**
     * Clears steps first, so each call, including the nested calls made for "f(x)", leaves only
     * its own working.
     */
    fun getAnswers(Q: String = this.Q){
        steps.clear()
        when(Q.lowercase()){
            "f(x)"->{

                // Finding f(x) with no second point and a zero intercept means the line passes
                // through the origin, so only a = y1/x1 is needed; otherwise both a and b are
                // derived.
                if(y2 == Roots(Root(0,0)) && x2 == Roots(
                        Root(0,0)
                    ) && b == Roots(Root(0,0))){
                    getAnswers("a")
                }else{
                    getAnswers("b")
                }
                // Set after the nested call so that it overrides the code 1 or 2 that call stored.
                qInt = 5
            }
            "y","y1","f(x1)"->{
                qInt = 4
                // With a=2 and b=3 this gives "2x+3"; with the zero intercept it gives just "2x".
                val res = "${a}x".plus(if(b != Roots(Root(0,0))) "+$b" else "")

                // Copies the slope's own working only when it has more than two steps, as happens
                // when a came from an expression.
                if(a.steps.size > 2){
                    for(s in a.steps){
                        steps.add("$s")
                    }
                }
                steps.add(leftSide.plus(res))
                rightSide = Unknowns(res)
                // Builds "f(x1)=" by replacing "(x)=", e.g. "f(3)=" for x1=3; x1 is bracketed
                // unless it is all digits, and "×" is inserted unless a equals Roots(Root(1, 1)).
                steps.add(leftSide.replace("(x)=", "($x1)").plus("=").plus(rightSide.toString().replace("x",
                    if(!Regex("\\d+").matches("$x1")) "($x1)" else "${if(a != Roots(Root(1, 1))) "×" else ""}$x1")))
                y1 = rightSide.forX(x1)
                steps.add(leftSide.replace("(x)=", "($x1)").plus("=").plus(y1))
            }
            "x","x1"->{
                qInt = 3
                val res = "${a}x".plus("+$b")
                steps.add("$leftSide".plus("$res"))
                rightSide = Unknowns(res)
                steps.add("$y1=".plus("$rightSide"))
                // Solves ax+b = y1 and keeps only the first root as x1; the solver's working is
                // appended after the setup lines.
                val d = Equation("$rightSide=$y1")
                x1 = d.resolve()[0]
                steps.addAll(d.steps)
            }
            "a"->{
                qInt = 1
                steps.add("a=y1/x1")
                steps.add("a=$y1/".plus("${if (Regex("\\d+").matches("$x1")) x1 else "($x1)"}"))
                a = y1.div(x1)
                steps.add("a=$a")
                steps.add("f(x)=ax")
                steps.add("f(x)=${a}x")
                rightSide = Unknowns("${a}x")
            }
            "b","ab"->{
                qInt = 2

                // a is derived as the slope of the two points, for example (6-2)/(3-1) = 2, only
                // when it was not given.
                if(a == Roots()){
                    steps.add("a=(y1-y2)/(x1-x2)")
                    steps.add("a=($y1".plus("-$y2)/".plus("($x1").plus("-$x2)")))
                    a = y1.minus(y2).div(x1.minus(x2))
                    steps.add("a=${y1.minus(y2)}/".plus("(${x1.minus(x2)})"))
                    steps.add("a=$a")
                    steps.add("f(x)=ax+b")
                    steps.add("f(x)=${a}x+b")
                    steps.add("$y1".plus("=${if(a != Roots(Root(1, 1))) "$a×" else ""}$x1+b"))
                }

                // The intercept comes from the first point, b = y1 - a·x1; with a=2, x1=1 and y1=2
                // this gives 0.
                if(b == Roots(Root(0, 0))){
                    steps.add("b=$y1-".plus("${a.times(x1)}"))
                    b = y1.minus(a.times(x1))
                }

                val res = "$b"
                steps.add(res)
                steps.add("f(x)=ax+b")

                rightSide = Unknowns("${a}x+$res")
                steps.add("f(x)=$rightSide")
            }
        }
    }

    // Groups consecutive lines that share the same question type and left side
    fun analyse(lines: ArrayList<String>): ArrayList<String>{
        val result = ArrayList<String>()
        var indexLine = 0
        for(line in lines){
            indexLine++
            val data = line.split('=')

            // Every line needs an '=': data[1] is read below, so a line without one throws.
            var leftSide = Fraction.deleteSpaces(data[0])
            val questionInt = when {
                // A left side such as "f(2)", an f of anything other than x, counts as a value
                // lookup (code 3).
                Regex("f\\([^x]+\\)").matches(Fraction.deleteSpaces(data[0])) -> 3
                // Code 4 is used when the right side is a bare ax+b pattern or refers to x1, x2,
                // y1 or y2.
                !listOf("ax","ax+b","ax-b","a×x","a×x+b","a*x","a*x+b","b+ax","b+a×x","b+a*x").contains(
                    Fraction.deleteSpaces(data[1])) && !Regex(".*[xy][12].*").matches(data[1]) -> {
                    // An unrecognised left side is renamed after the first letter found in the
                    // right side, checking b, a, y and x in that order, and the line gets code 2.
                    if(!listOf("f(x)", "y", "a", "b", "x").contains(leftSide)){
                        leftSide = if(data[1].contains('b')) {
                            "b"
                        } else if(data[1].contains('a')) {
                            "a"
                        } else if(data[1].contains('y')) {
                            "y"
                        } else {
                            "x"
                        }
                        2
                    }else if(!listOf("y/x", "y÷x", "f(x)/x", "f(x)÷x", "y-ax", "y-a×x", "y-a*x", "f(x)-ax", "f(x)-a×x" , "f(x)-a*x").contains(
                            Fraction.deleteSpaces(data[1]))){
                        // Right sides with x but without a or b are expressions (code 1);
                        // letter-only ones are code 5; others holding digits are values (code 3).
                        if(data[1].contains('x')) {
                            if(!data[1].contains('a') && !data[1].contains('b')) 1 else 4
                        } else if(!Regex("\\d").containsMatchIn(data[1])){
                            5
                        }else{
                            3
                        }
                    }else{
                        4
                    }
                }
                else -> 4
            }

            // Each entry is "start,end,code,leftSide" with 1-based inclusive line numbers; for
            // example "f(x)=2x+1" then "f(3)=7" gives "1,1,1,f(x)" and "2,2,3,f(3)".
            if(result.isEmpty()){
                result.add("$indexLine,$indexLine,$questionInt,$leftSide")
            }else if(result.last().contains(",$questionInt,$leftSide")){
                val l = result.last().split(',')
                result[result.size - 1] = "${l[0]},$indexLine,$questionInt,$leftSide"
            }else{
                result.add("$indexLine,$indexLine,$questionInt,$leftSide")
            }
        }

        return result
    }

    /**
     * Maps a variable name to its stored value; "f($x1)" matches the current x1 text, and unknown
     * names give an empty Roots().
     */
    private fun getRoot(value: String): Roots{
        return when(value){
            "a"-> a
            "b"-> b
            in listOf("x","x1")-> x1
            "x2"-> x2
            in listOf("y","y1","f(x1)","f($x1)")-> y1
            in listOf("y2","f($x2)")-> y2
            else -> Roots()
        }
    }

    /**
     * Any name not listed, including "f(x)", yields code 5.
     */
    private fun getQuestionInt(value: String) = when(value){
        "a"-> 1
        "b"-> 2
        in listOf("x","x1","x2")->3
        in listOf("y","y1","f($x1)","y2","f($x2)")-> 4
        in listOf("f(x)")-> 5
        else -> 5
    }

    // Checks the answer lines group by group and returns the result codes
    fun check(lines: ArrayList<String>): HashMap<Int, Int>{
        // child carries the last group's result across iterations, so group types 4 and 5 can keep
        // or alter the previous map.
        val analyzed = ArrayList<String>()
        var child = HashMap<Int, Int>()
        var isFound = false
        for(l in analyse(lines)){
            val group = l.split(",")
            var quInt = getQuestionInt(group[3])
            analyzed.clear()
            // Takes this group's lines, using the 1-based inclusive range from analyse, and joins
            // them into newline-separated text without brackets.
            analyzed.addAll(lines.subList(group[0].toInt() - 1, group[1].toInt()))
            val line = Fraction.deleteSpaces(analyzed.toString()).replace(',', '\n').replace(Regex("[\\[\\]]"),"")
            when(group[2]){
                "1"-> {
                    quInt = 5
                    child = Answers(
                        line.replace(
                            group[3] + "=",
                            ""
                        ), false
                    ).check(rightSide, PUBLISH)
                    // A finished but imperfect result is moved to key 2 here; cases 2 and 3 below
                    // move it to keys 4 and 0, keeping the original value.
                    if (child.containsKey(CORRECT) && child[CORRECT] != CORRECT) {
                        child = hashMapOf(2 to child[CORRECT]!!)
                    }
                }
                "2"->{
                    val equation = Equation("x=${getRoot(group[3])}")
                    // Intercept lines are checked as an equation in x by swapping b for x and
                    // comparing with x equal to the stored value.
                    child = Answers(line.replace('b', 'x'), true).check(equation)
                    if(child.containsKey(CORRECT) && child[CORRECT] != CORRECT){
                        child = hashMapOf(4 to child[CORRECT]!!)
                    }
                }
                "3"->{
                    child = Answers(line.replace(group[3] + "=", ""), false).check(getRoot(group[3]))
                    if(child.containsKey(CORRECT) && child[CORRECT] != CORRECT){
                        child = hashMapOf(0 to child[CORRECT]!!)
                    }
                }
                "4"->{
                    val newLine = line.replace(group[3] + "=", "")
                    // With a zero intercept, writing exactly "ax" is correct and mentioning b is
                    // wrong; any other form keeps the previous result.
                    child = if(b == Roots(Root(0,0)) && newLine.contains("ax")){
                        when {
                            newLine == "ax" -> {
                                hashMapOf(CORRECT to CORRECT)
                            }
                            newLine.contains("b") -> {
                                hashMapOf(WRONG to 1)
                            }
                            else -> {
                                child
                            }
                        }
                    }else{
                        hashMapOf(CORRECT to NOT_FINISH_YET)
                    }
                }
                "5"->{
                    // Writes into the current map, which may be the previous group's result.
                    child[WRONG] = 1
                }
            }
            if(child.containsKey(WRONG)){
                child[WRONG] = (child[WRONG]!!) + (group[0].toInt() - 1)
                return child
            }else if(!isFound){
                // Becomes true once a group that is not type 4 answers the code stored in qInt.
                isFound = group[2] != "4" && qInt == quInt
            }
        }
        // An all-correct result that never answered the asked value is reported as not finished.
        if(!isFound && child.containsKey(CORRECT) && child[CORRECT] == CORRECT){
            child = hashMapOf(CORRECT to NOT_FINISH_YET)
        }
        return child
    }

    companion object {
        /**
         * Fourteen entries, indexed 0 to 13 by the level 6, index 1 question.
         */
        private val volumetricMass = arrayListOf<Int>(4810, 7140, 1738, 8960, 7310, 7190, 21450, 19320, 19050, 13534, 11340, 10490, 2329, 7874)

        /**
         * Returns a random fraction with probability 1 - percent, otherwise an integer from
         * addValue to addValue + range - 1; percent = 1.0 always yields an integer, which the
         * Integer.parseInt calls below depend on.
         */
        private fun randomNumber(percent: Double = 0.9, range: Int = 50, addValue: Int = 1): String =
            if (Math.random() > percent) Fraction.randomF().toString() else "${((Math.random() * range) + addValue).toInt()}"
        /**
         * Each level fixes which keys are given and which Q is asked; unknown levels return an
         * empty string.
         */
        fun randomQuestion(level: Int, index: Int = 2): String = when(level){
            1 -> "Q=f(x1),"+"a=${randomNumber()}"+",b=${randomNumber()}"+",x1=${randomNumber()}"
            2 -> "a=${randomNumber()},b=${randomNumber()}".plus(",y1=${randomNumber()},Q=x1")
            3 -> "x1=${randomNumber()}".plus(",y1=${randomNumber()},Q=f(x)")
            // Compares x2 with the first x1 candidate and draws a new value once if they are
            // equal.
            4 -> {
                val first = randomNumber()
                val second = randomNumber()
                "x1=$first".plus(",y1=${randomNumber()}")
                    .plus(",x2=${if(second == first) randomNumber() else second}")
                    .plus(",y2=${randomNumber()},Q=f(x)")
            }
            5 -> {

                // x1 is a multiple of 100 from 1500 to 9400, and a is written as 1 plus or minus
                // unit/100; u and o are extra keys the parser ignores.
                val unit = randomNumber(1.0)
                val p = if(Math.random() > 0.5) "-" else "+"
                "x1="+(Integer.parseInt(randomNumber(1.0, 80, 15)) * 100).toString()+",Q=f(x1)".plus(",a=1$p".plus("${unit}/100,u=$unit"+",o=$p"))
            }
            6 -> {
                if(index == 1){

                    val rand = randomNumber(1.0, 14, 0)
                    val n = Integer.parseInt(randomNumber(1.0, 15))
                    // rand is 0 to 13, so it always indexes volumetricMass; y1 = n × m3 makes a =
                    // y1/x1 equal to m3.
                    val m3 = volumetricMass[Integer.parseInt(rand)]

                    "x1=$n".plus(",y1=${n*m3}").plus(",m=$rand,Q=a")
                } else if(index %2 == 0){
                    val m = Integer.parseInt(randomNumber(1.0, 9))
                    // W is a multiple of 10·m, so a = W/m is a whole number from 90 to 170, and y1
                    // is a multiple of 10 from 200 to 690.
                    val W = Integer.parseInt(randomNumber(1.0, 9, 9)) * 10 * m
                    val M = Integer.parseInt(randomNumber(1.0, 50, 20)) * 10
                    "x2=$m".plus(",a=${W/m},y2=$W,y1=$M,Q=x1")
                }else{
                    // y1 is a whole multiple of x1, so the asked a is an integer from 30 to 109.
                    val m = Integer.parseInt(randomNumber(1.0, 9))
                    "x1=$m".plus(",y1=${Integer.parseInt(randomNumber(1.0, 80, 30)) * m },Q=a")
                }
            }
            else -> ""
        }


    }
}
