/*
 * A modal status dialog that shows a Lottie animation and a text message. The constructor builds
 * the views up front, so the layout exists before any other method is called. loading() plays a
 * looping preloader and shows the dialog, then successLoad() or failedLoad() swaps in a one-shot
 * result animation. isLoading and loaded decide whether a tap or a cancel closes the dialog. While
 * loading, cancelling shows the dialog again and tapping does nothing.
 */
package dz.badis.tech.ostadi.android_classes

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import dz.badis.tech.ostadi.R

class SuccessDialog(activity: Activity)  : Dialog(activity), View.OnClickListener {
    private var isLoading = false
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    init {
        // Runs create() during construction so findViewById in loading(), setMessage() and the
        // result methods finds the inflated layout.
        this@SuccessDialog.create()
    }
    fun onCancel() {
        // While loading, cancelling is ignored by showing the dialog again
        if (isLoading) {
            show()
        } else {
            super.onDetachedFromWindow()
        }
    }
    override fun create() {
        super.setContentView(R.layout.dialog_layout)
        // Below API 21 only the content view is set here; the base create() is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.create()
        }
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).setOnClickListener(this)
        // Routes back-press or outside-touch cancels to onCancel(), so a cancel during loading
        // re-shows the dialog.
        setOnCancelListener(object : DialogInterface.OnCancelListener{
            override fun onCancel(di: DialogInterface)
            {
                onCancel()
                }
            })

        isLoading = false
        loaded = false
    }

    fun loading() {
        isLoading = true
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).setAnimation("preloader.json")
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).loop(true)
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).playAnimation()
        show()
    }
    fun failedLoad() {
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).pauseAnimation()
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).setAnimation("failed.json")
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).loop(false)
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).playAnimation()
        // Clearing isLoading here is what lets a later tap or cancel close the dialog.
        isLoading = false
        loaded = true
    }
    fun setMessage(text: String){
        findViewById<TextView>(R.id.message).text = text
    }
    fun successLoad(){
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).pauseAnimation()
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).setAnimation("check.json")
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).loop(false)
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie).playAnimation()

        isLoading = false
        loaded = true
    }

    override fun onClick(v: View) {
        when(v) {
            findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.success_lottie) -> {
                // Both branches hide, so a tap closes the dialog whenever isLoading is false, e.g.
                // loaded=false or loaded=true both hide, while isLoading=true ignores the tap.
                if (!isLoading && !loaded){
                    hide()
                }else if (!isLoading && loaded){
                    hide()
                }
            }
        }
    }
}
