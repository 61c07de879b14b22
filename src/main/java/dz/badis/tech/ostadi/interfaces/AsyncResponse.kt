/*
 * Declares five processFinish overloads, told apart only by parameter types; an implementer must
 * define all five.
 */
package dz.badis.tech.ostadi.interfaces

import dz.badis.tech.ostadi.classes.Unknowns

import java.util.ArrayList
import java.util.HashMap

import kotlin.Pair

interface AsyncResponse {
    fun processFinish(output: String, html: String, res: HashMap<Int, Int>)
    fun processFinish(output: ArrayList<String>)
    fun processFinish(lessons: ArrayList<String>, levels: ArrayList<Int>, scores: ArrayList<Int>, tries: ArrayList<Int>)
    /**
     * Pair resolves to the explicitly imported kotlin.Pair.
     */
    fun processFinish(output: ArrayList<String>, solution: Pair<Int, Int>)
    fun processFinish(result: Unknowns.Steps, any: Any)
}
