package dz.badis.tech.ostadi.classes

class Functions {
    var a = Roots()
    var b = Roots(Root(0, 0))
    var x1 = Roots()
    var y1 = Roots()
    var x2 = Roots(Root(0, 0))
    var y2 = Roots(Root(0, 0))
    var qInt = 1
    var Q = ""
    var rightSide = Unknowns()
    var leftSide = ""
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

    constructor(strFunction: String){
        val data = Fraction.deleteSpaces(strFunction).split(',')
        for(s in data){
            val ps = s.split(*charArrayOf())
            when(ps[0]){
                "" -> this.x1 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "" -> this.x2 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "" -> this.y1 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "" -> this.y2 = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                "" -> this.a = CalcV2(ps[1], Root()).result.toRoots()
                "" -> this.b = CalcV2(ps[1], Root(), withSteps = false).result.toRoots()
                in arrayListOf("", "") -> this.Q = ps[1]
            }
        }

        getAnswers()
    }

    fun getAnswers(Q: String = this.Q){
        steps.clear()
        when(Q.lowercase()){
            ""->{

                if(y2 == Roots(Root(0,0)) && x2 == Roots(
                        Root(0,0)
                    ) && b == Roots(Root(0,0))){
                    getAnswers("")
                }else{
                    getAnswers("")
                }
                qInt = 5
            }
            "","",""->{
                qInt = 4
                val res = "$a".plus(if(b != Roots(Root(0,0))) "$b" else "")

                if(a.steps.size > 2){
                    for(s in a.steps){
                        steps.add("$s")
                    }
                }
                steps.add(leftSide.plus(res))
                rightSide = Unknowns(res)
                steps.add(leftSide.replace("", "$x1").plus("=").plus(rightSide.toString().replace("",
                    if(!Regex("").matches("$x1")) "($x1)" else "${if(a != Roots(Root(1, 1))) "" else ""}$x1")))
                y1 = rightSide.forX(x1)
                steps.add(leftSide.replace("", "$x1").plus("").plus(y1))
            }
            "",""->{
                qInt = 3
                val res = "$a".plus("$b")
                steps.add("$leftSide".plus("$res"))
                rightSide = Unknowns(res)
                steps.add("$y1".plus("$rightSide"))
                val d = Equation("$rightSide$y1")
                x1 = d.resolve()[0]
                d.steps.removeAt(d.steps.size - 1)
                steps.addAll(d.steps)
            }
            ""->{
                qInt = 1
                steps.add("")
                steps.add("$y1/".plus("${if (Regex("").matches("$x1")) x1 else "$x1"}"))
                a = y1.div(x1)
                steps.add("$a")
                steps.add("")
                steps.add("$a")
                rightSide = Unknowns("$a")
            }
            "",""->{
                qInt = 2

                if(a == Roots()){
                    steps.add("")
                    steps.add("$y1".plus("$y2".plus("$x1").plus("$x2")))
                    a = y1.minus(y2).div(x1.minus(x2))
                    steps.add("${y1.minus(y2)}".plus("${x1.minus(x2)}"))
                    steps.add("$a")
                    steps.add("")
                    steps.add("$a")
                    steps.add("$y1".plus("=${if(a != Roots(Root(1, 1))) "$a" else ""}$x1"))
                }

                if(b == Roots()){
                    steps.add("$y1".plus("${a.times(x1)}"))
                    b = y1.minus(a.times(x1))
                }

                val res = "$b"
                steps.add(res)
                steps.add("")

                rightSide = Unknowns("$a$res")
                steps.add("$rightSide")
            }
        }
    }

    // Groups consecutive lines that share the same question type and left side
    fun analyse(lines: ArrayList<String>): ArrayList<String>{
        val result = ArrayList<String>()
        var indexLine = 0
        for(line in lines){
            indexLine++
            val data = line.split(*charArrayOf())

            var leftSide = Fraction.deleteSpaces(data[0])
            val questionInt = when {
                Regex("").matches(Fraction.deleteSpaces(data[0])) -> 3
                !listOf("","","","","","","","","","").contains(
                    Fraction.deleteSpaces(data[1])) && !Regex("").matches(data[1]) -> {
                    if(!listOf("", "", "", "", "").contains(leftSide)){
                        leftSide = if(data[1].contains('b')) {
                            ""
                        } else if(data[1].contains('a')) {
                            ""
                        } else if(data[1].contains('y')) {
                            ""
                        } else {
                            ""
                        }
                        2
                    }else if(!listOf("", "", "", "", "", "", "", "", "" , "").contains(
                            Fraction.deleteSpaces(data[1]))){
                        if(data[1].contains('x')) {
                            if(!data[1].contains('a') && !data[1].contains('b')) 1 else 4
                        } else if(!Regex("").containsMatchIn(data[1])){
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

            if(result.isEmpty()){
                result.add("$indexLine$indexLine$questionInt$leftSide")
            }else if(result.last().contains("$questionInt$leftSide")){
                val l = result.last().split(',')
                result[result.size - 1] = "${l[0]}$indexLine$questionInt$leftSide"
            }else{
                result.add("$indexLine$indexLine$questionInt$leftSide")
            }
        }

        return result
    }

    private fun getRoot(value: String): Roots{
        return when(value){
            ""-> a
            ""-> b
            in listOf("","")-> x1
            ""-> x2
            in listOf("","","","$x1")-> y1
            in listOf("","$x2")-> y2
            else -> Roots()
        }
    }

    private fun getQuestionInt(value: String) = when(value){
        ""-> 1
        ""-> 2
        in listOf("","","")->3
        in listOf("","","$x1","","$x2")-> 4
        in listOf("")-> 5
        else -> 5
    }

    // Checks the answer lines group by group and returns the result codes
    fun check(lines: ArrayList<String>): HashMap<Int, Int>{
        val analyzed = ArrayList<String>()
        var child = HashMap<Int, Int>()
        var isFound = false
        for(l in analyse(lines)){
            val msd = l.split(",")
            var quInt = getQuestionInt(msd[3])
            analyzed.clear()
            analyzed.addAll(lines.subList(msd[0].toInt() - 1, msd[1].toInt()))
            val line = Fraction.deleteSpaces(analyzed.toString()).replace(',', '\n').replace(Regex(""),"")
            when(msd[2]){
                "1"-> {
                    quInt = 5
                    child = Answers(
                        line.replace(
                            msd[3] + "",
                            ""
                        ), false
                    ).check(rightSide, 2)
                    if (child.containsKey(32) && child[32] != 32) {
                        child = hashMapOf(2 to child[32]!!)
                    }
                }
                "2"->{
                    val l = Equation("${getRoot(msd[3])}")
                    child = Answers(line.replace('b', 'x'), true).check(l)
                    if(child.containsKey(32) && child[32] != 32){
                        child = hashMapOf(4 to child[32]!!)
                    }
                }
                "3"->{
                    child = Answers(line.replace(msd[3] + "", ""), false).check(getRoot(msd[3]))
                    if(child.containsKey(32) && child[32] != 32){
                        child = hashMapOf(0 to child[32]!!)
                    }
                }
                "4"->{
                    val newLine = line.replace(msd[3] + "", "")
                    child = if(b == Roots(Root(0,0)) && newLine.contains("")){
                        when {
                            newLine == "" -> {
                                hashMapOf(32 to 32)
                            }
                            newLine.contains("") -> {
                                hashMapOf(8 to 1)
                            }
                            else -> {
                                child
                            }
                        }
                    }else{
                        hashMapOf(32 to 0)
                    }
                }
                "5"->{
                    child[8] = 0
                }
            }
            if(child.containsKey(8)){
                child[8] = (child[8]!!) + (msd[0].toInt() - 1)
                return child
            }else if(!isFound){
                isFound = if(msd[2] != "" && qInt == quInt) true else false
            }
        }
        if(!isFound && child.containsKey(32) && child[32] == 32){
            child = hashMapOf(32 to 0)
        }
        return child
    }

    companion object {
        private val volumetricMass = arrayListOf<Int>()

        private fun randomNumber(percent: Double = 0.9, range: Int = 50, addValue: Int = 1): String =
            if (Math.random() > percent) Fraction.randomF().toString() else "${((Math.random() * range) + addValue).toInt()}"
        fun randomQuestion(level: Int, index: Int = 2): String = when(level){
            1 -> ""+"${randomNumber()}"+"${randomNumber()}"+"${randomNumber()}"
            2 -> "${randomNumber()}${randomNumber()}".plus("${randomNumber()}")
            3 -> "${randomNumber()}".plus("${randomNumber()}")
            4 -> {
                val first = randomNumber()
                val second = randomNumber()
                "$first".plus("${randomNumber()}")
                    .plus("${if(second == first) randomNumber() else second}")
                    .plus("${randomNumber()}")
            }
            5 -> {

                val unit = randomNumber(1.0)
                val p = if(Math.random() > 0.5) "" else ""
                (Integer.parseInt(randomNumber(1.0, 80, 15)) * 100).toString()+"".plus("$p".plus("${unit}$unit"+"$p"))
            }
            6 -> {
                if(index == 1){

                    val rand = randomNumber(1.0, 14, 0)
                    val n = Integer.parseInt(randomNumber(1.0, 15))
                    val m3 = volumetricMass[Integer.parseInt(rand)]

                    "$n".plus("${n*m3}").plus("$rand")
                } else if(index %2 == 0){
                    val m = Integer.parseInt(randomNumber(1.0, 9))
                    val W = Integer.parseInt(randomNumber(1.0, 9, 9)) * 10 * m
                    val M = Integer.parseInt(randomNumber(1.0, 50, 20)) * 10
                    "$m".plus("${W/m}$W$M")
                }else{
                    val m = Integer.parseInt(randomNumber(1.0, 9))
                    "$m".plus("${Integer.parseInt(randomNumber(1.0, 80, 30)) * m }")
                }
            }
            else -> ""
        }


    }
}
