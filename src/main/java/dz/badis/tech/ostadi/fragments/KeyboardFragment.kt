/*
 * Turns a grid of on-screen keys into strings sent to the host activity. onAttach takes the host
 * as the listener and onDetach drops it, so key events reach the listener only while the fragment
 * is attached. After the layout is inflated, onViewCreated finds each key and gives it a click
 * handler. Every tap passes a string to keyboardSet and gives a 50 ms vibration. Image keys also
 * repeat a longClick action while they are held down.
 */
package dz.badis.tech.ostadi.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.interfaces.OnFragmentInteractionListener

class KeyboardFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val v = requireView()
        // Text keys send their visible label, so changing a key's text in the layout changes what
        // it types.
        val textButtons = arrayListOf<Button>().apply {
            add(v.findViewById(R.id.buttonOne))
            add(v.findViewById(R.id.buttonTwo))
            add(v.findViewById(R.id.buttonThree))
            add(v.findViewById(R.id.buttonFore))
            add(v.findViewById(R.id.buttonFive))
            add(v.findViewById(R.id.buttonSix))
            add(v.findViewById(R.id.buttonSeven))
            add(v.findViewById(R.id.buttonEight))
            add(v.findViewById(R.id.buttonZero))
            add(v.findViewById(R.id.buttonNine))
            add(v.findViewById(R.id.buttonPoint))
            add(v.findViewById(R.id.buttonPlus))
            add(v.findViewById(R.id.buttonMinus))
            add(v.findViewById(R.id.buttonTimes))
            add(v.findViewById(R.id.buttonDivide))
            add(v.findViewById(R.id.buttonEqual))
            add(v.findViewById(R.id.sqrt))
            add(v.findViewById(R.id.buttonRightP))
            add(v.findViewById(R.id.buttonLeftP))
            add(v.findViewById(R.id.buttonPGCD))
            add(v.findViewById(R.id.buttonGreater))
            add(v.findViewById(R.id.buttonLess))
            add(v.findViewById(R.id.buttonLsEq))
            add(v.findViewById(R.id.buttonGrEq))
        }
        for (button in textButtons) button.setOnClickListener { btnClick(button) }
        // These keys show icons and have no text, so their tag string is sent instead, and only
        // these keys repeat when held.
        val imageButtons = arrayListOf<ImageButton>().apply {
            add(v.findViewById(R.id.buttonX))
            add(v.findViewById(R.id.buttonPower))
            add(v.findViewById(R.id.buttonSqr))
            add(v.findViewById(R.id.buttonEnter))
            add(v.findViewById(R.id.buttonBackspace))
            add(v.findViewById(R.id.buttonLeft))
            add(v.findViewById(R.id.buttonRight))
            add(v.findViewById(R.id.buttonFraction))
        }
        for (button in imageButtons){
            button.setOnClickListener { btnClick(button) }
            button.setOnLongClickListener {
                longClickBtn(button)
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire when the key is released.
                true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.keyboard_view,container, false)

    private fun btnClick(v: Button) {
        // The listener is set only between onAttach and onDetach.
        listener!!.keyboardSet(v.text.toString())
        vib()
    }

    private fun btnClick(v: ImageButton) {
        listener!!.keyboardSet(v.tag.toString())
        vib()
    }

    // repeats the long-click action while the button stays pressed
    private fun longClickBtn(v: ImageButton){
        // The first run is posted at once, and each run posts itself again 170 ms later while the
        // key stays pressed. Releasing the key ends the chain, so holding it for about half a
        // second sends three or four longClick calls.
        Handler().post(object : Runnable{
            override fun run() {
                if (v.isPressed) {
                    listener!!.longClick(v.tag.toString())
                    Handler().postDelayed(this, 170)
                }
            }
        })
    }

    private fun vib(){
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // API 26 and above take a VibrationEffect, and older versions take a plain duration. Both
        // paths vibrate for 50 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibrator.vibrate(50)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching fail at once, not at the
        // first key press.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

}
