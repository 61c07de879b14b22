/*
 * Solves rectangle problems in which the sides a and b, the area S and the perimeter P are
 * expressions that may contain an unknown, and Q selects what to find. getAnswer() branches on Q
 * and sometimes calls itself. Its equation branch builds an Equation from the known area or
 * perimeter and solves it into x, and getAnswer(Char) then evaluates a side, the area or the
 * perimeter at x. Every call writes into the shared steps list. check reads eq and x, which that
 * equation branch sets, to mark a student's multi-line answer group by group.
 */
package dz.badis.tech.ostadi.classes

class Rectangle(
        var a: Unknowns = Unknowns(Unknown(0)),
        var b: Unknowns = Unknowns(Unknown(0)),
        var S: Unknowns = Unknowns(Unknown(0)),
        var P: Unknowns = Unknowns(Unknown(0)),
        var Q: String = ""
) {
    /**
     * Zero placeholder: S or P equal to it is treated as not given, and a zero P is rebuilt from
     * the sides.
     */
    private val uns0 = Unknowns(Unknown(0))
    /**
     * Root found by the most recent equation solve; getAnswer(Char) and check evaluate expressions
     * at it.
     */
    var x = Roots(Root(0.0))
    var eq = Equation()
    /**
     * Shared by every getAnswer call, including the recursive ones, so later calls append to what
     * earlier calls recorded.
     */
    val steps = Unknowns.Steps()

    fun getAnswer(): String {
        steps.name = Q
        val ans =
                when (Q) {
                    "" -> if (a.getMaxPower() == 0)
                        // With no unknown in a, the other side comes from S / a (first element)
                        // when the area is constant, or from half the perimeter minus a.
                        if (S.getMaxPower() == 0) (S / a)[0]
                        else P / 2 - a
                    else {
                        // Q is reassigned around the recursive getAnswer() call. getAnswer('b',
                        // false) then evaluates b at the current x and, because clear is false,
                        // keeps the steps recorded so far.
                        steps.isEquation = true
                        Q = ""
                        getAnswer()
                        Q = ""
                        steps.isEquation = false
                        getAnswer('b', false)
                    }
                    "" -> if (b.getMaxPower() == 0)
                        if (S.getMaxPower() == 0) (S / b)[0]
                        else P / 2 - b
                    else {
                        Q = ""
                        getAnswer()
                        Q = ""
                        steps.isEquation = false
                        getAnswer('a', false)
                    }
                    "" -> {
                        // build the equation from the known area or perimeter and solve it for x
                        steps.isEquation = true
                        // A constant S means the area is known, so the equation is a times b
                        // equals S, in a special form when a == b. Otherwise the perimeter gives
                        // 2(a+b) = P, or 4a = P for equal sides.
                        eq = if (S.getMaxPower() == 0) {
                            steps.add("" + S)
                            Equation(if (a == b) "(" + a + "" + Root("" + S) + ")^2" else "($a)*($b)=$S")
                        } else {
                            steps.add("" + P)
                            Equation(if (a == b) "4($a)=$P" else "($a+$b)*2 = $P")
                        }
                        // resolve returns a list of solutions and the last one becomes x.
                        x = eq.resolve().last()
                        // The equation's final step is dropped before its steps are merged, so the
                        // recorded trail ends without it.
                        eq.steps.removeAt(eq.steps.size - 1)
                        steps.addAll(eq.steps)
                        x
                    }
                    "" -> if (S == uns0 && P != uns0) {
                        Q = ""
                        getAnswer()
                        Q = ""
                        getAnswer('A', false)
                        S
                    } else if (S.getMaxPower() != 0) {
                        // A side with more than one term is bracketed before multiplying; for
                        // example, a of size 2 and a one-term b give "(a) * b".
                        S = Unknowns("${if (a.size > 1) "($a)" else "$a"} * ${if (b.size > 1) "($b)" else "$b"}", false)
                        steps.clear()
                        steps.add("${if (a.size > 1) "($a)" else "$a"} * ${if (b.size > 1) "($b)" else "$b"}")
                        // The second-to-last step of the product expansion is removed before its
                        // steps are copied in after the product line.
                        S.steps.removeAt(S.steps.size - 2)
                        steps.addAll(S.steps)
                        S
                    } else S
                    "" -> if (P == uns0 && S != uns0) {
                        Q = ""
                        getAnswer()
                        Q = ""
                        steps.isEquation = false
                        getAnswer('P', false)
                    } else if (P.getMaxPower() != 0) {
                        // P is rebuilt from the sides as 2(a+b), and its expansion steps are
                        // recorded.
                        P = Unknowns("2($a+$b)", false)
                        steps.addAll(P.steps)
                        P
                    } else P
                    else -> a * b
                }
        return "$Q = $ans"
    }

    /**
     * Evaluates the side, area or perimeter chosen by q at the current x. A constant value is
     * returned unchanged. Otherwise the expression is recorded, then a text form with x put in
     * place of the unknown (bracketed unless it matches the pattern), and then forX(x) gives the
     * number.
     */
    fun getAnswer(q: Char, clear: Boolean = true): String {
        if (clear) steps.clear()
        steps.name = q.toString()
        val ans =
                when (q) {
                    'a' ->
                        if (a.getMaxPower() == 0) a
                        else {
                            steps.add(a.toString())
                            val s = a.toString().replace(
                                    Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                            steps.add(s.replace(
                                    "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                            a.forX(x)
                        }
                    'b' -> if (b.getMaxPower() == 0) b
                    else {
                        steps.add(b.toString())
                        val s = b.toString().replace(
                                Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                        steps.add(s.replace(
                                "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                        b.forX(x)
                    }
                    'A' -> if (S == uns0) {
                        steps.isEquation = false
                        S = Unknowns("${if (a.size > 1) "($a)" else "$a"} * ${if (b.size > 1) "($b)" else "$b"}", false)
                        steps.addAll(S.steps)
                        val s = S.toString().replace(
                                Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                        steps.add(s.replace(
                                "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                        S.forX(x)
                    } else if (S.getMaxPower() == 0) S
                    else {
                        steps.add(S.toString())
                        val s = S.toString().replace(
                                Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                        steps.add(s.replace(
                                "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                        S.forX(x)
                    }
                    'P' -> if (P.getMaxPower() == 0 && P != Unknowns(Unknown(0))) P
                    else if (P == Unknowns(Unknown(0))) {
                        P = Unknowns("2($a+$b)", false)
                        steps.addAll(P.steps)
                        val s = P.toString().replace(
                                Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                        steps.add(s.replace(
                                "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                        P.forX(x)
                    }
                    else {
                        steps.add(P.toString())
                        val s = P.toString().replace(
                                Regex(""), "$1*${if ("$x".matches(Regex(""))) "$x" else "($x)"}")
                        steps.add(s.replace(
                                "", if ("$x".matches(Regex(""))) "$x" else "($x)"))
                        P.forX(x)
                    }
                    else -> P.forX(x)
                }
        // The final value is always the last step, whichever branch produced it.
        steps.add("$ans")
        return "$q = $ans"
    }

    /**
     * Groups consecutive lines that share type and quantity into "first,last,type,q" entries with
     * 1-based line numbers. For example, two lines giving a as an expression in x followed by one
     * value line for a yield "1,2,1,a" and "3,3,3,a".
     */
    private fun analyse(lines: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()
        // each entry: first line, last line, type, q || type 1 : unknowns line , 2 : equation line , 3 : value line || q : a , b , A , P or x
        for ((n, line) in lines.withIndex()) {
            val parts = line.split(*charArrayOf())
            // The first character of the left part names the quantity. Any other character marks
            // an equation line labelled x, and a right part containing 'x' marks an unknowns line
            // rather than a value line.
            var q = Fraction.deleteSpaces(parts[0])[0]
            var type = 3
            if (q !in arrayListOf('a', 'b', 'A', 'P')) {
                q = 'x'
                type = 2
            } else if (parts[1].contains('x')) {
                type = 1
            }
            when {
                result.isEmpty() -> result.add("${n + 1},${n + 1},$type,$q")
                // When the last group ends with the same "type,q", it is extended to this line and
                // keeps its first line number.
                result.last().contains("$type,$q") -> {
                    result[result.size - 1] =
                            result.last().split(',')[0] + "," + (n + 1) + "," + type + "," + q
                }
                else -> result.add("${n + 1},${n + 1},$type,$q")
            }
        }
        return result
    }

    /**
     * Returns the field a, b, S or P that matches the label, or a fresh empty Unknowns otherwise.
     */
    private fun getUnknown(string: String) = when (string) {
        "" -> a
        "" -> b
        "" -> S
        "" -> P
        else -> Unknowns()
    }

    /**
     * Returns the status map from the last Answers.check it ran, or stops early at the first group
     * whose status holds key 8.
     */
    fun check(string: String): HashMap<Int, Int> {
        val org = ArrayList<String>()
        val answersG = ArrayList<String>()
        var status = hashMapOf<Int, Int>()
        for (line in string.split(*charArrayOf())) if (line.isNotBlank()) {
            org.add(line)
        }
        val lines = analyse(org)
        var correct = false
        for (i in lines) {
            val myIndex = i.split(',')
            // collect the student's answers for this group of lines
            answersG.clear()
            answersG.addAll(org.subList(myIndex[0].toInt() - 1, myIndex[1].toInt()))
            // The list's "[l1, l2]" text is turned back into one answer per line by changing
            // commas to newlines and deleting the brackets.
            val myAnswers = Fraction.deleteSpaces(answersG.toString()).replace(',', '\n').replace(Regex("[\\[\\]]"), "")
            when (myIndex[2]) {
                "1" -> {
                    // unknowns line: compare the student's answer with the expected unknown
                    val myAnswore = Answers(myAnswers.replace("${myIndex[3]}=", ""), false)
                    status = myAnswore.check(getUnknown(myIndex[3]))
                    println("Unknowns line are : $status")
                }
                "2" -> {
                    status = Answers(myAnswers, true).check(eq)
                    println("equation line are : $status")

                }
                "3" -> {
                    // A value line is compared with the labelled quantity evaluated at x.
                    status = Answers(myAnswers.replace("${myIndex[3]}=", ""), false).check(getUnknown(myIndex[3]).forX(x))
                    println(myAnswers.replace("${myIndex[3]}=", ""))
                    println("Root line are : $status")
                }
            }
            if (status.containsKey(8)) {
                status[8] = status[8]!! + myIndex[0].toInt() - 1
                return status
            }
            // correct is set at most once: by a group labelled with Q whose status maps 32 to 32,
            // counted only when x equals Roots("0") or the group is a value line.
            if (!correct) {
                if (status[32] == 32 && Q == myIndex[3])
                    correct = (x == Roots("0") || myIndex[2] == "3")
            }
        }
        // If no group satisfied that rule, the returned status has 32 mapped to 0.
        if (!correct) status[32] = 0
        return status
    }

}
