/*
 * Declares navigation, keyboard and text callbacks; the companion defines two Int ids, 0 and 1.
 */
package dz.badis.tech.ostadi.interfaces

import android.widget.EditText

interface OnFragmentInteractionListener {
    fun goForward(): Boolean
    fun goBack(): Boolean
    companion object {
        const val LEARN_FRAGMENT: Int = 0
        const val EXERCICE_FRAGMENT: Int = 1
    }
    fun showKeyboard(v: EditText)
    fun disableSliding()
    fun hideKeyboard()
    fun setExpResult(tex: String)
    /**
     * Overrides inherit the defaults of level and job and cannot redeclare them.
     */
    fun goToFragment(fragmentId: Int, level: Int = 1, job: Int = 1)
    fun keyboardSet(string: String)
    fun goLine(res: String = "")
    fun longClick(string: String)
    fun showLine(textLine: String)

    fun getFocusedView(): EditText?
}
