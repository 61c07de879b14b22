package dz.badis.tech.ostadi.android_classes

import android.app.Activity
import android.app.Dialog
import android.widget.ImageView
import android.widget.TextView
import dz.badis.tech.ostadi.R

/**
 * Shows a text and its QR code (Encrypt.CreateQRCode, logo in the middle): the activation code of
 * this device, or the add-teacher text.
 */
class QrDialog(private val activity: Activity) : Dialog(activity) {

    override fun create() {
        setContentView(R.layout.qr_dialog)
        super.create()
    }

    fun setTitle(title: String, isTeacher: Boolean) {
        setTitle(title)
    }

    fun setMessage(text: String) {
        findViewById<TextView>(R.id.qrText).text = text
        findViewById<ImageView>(R.id.qrImage).setImageBitmap(
            Encrypt.CreateQRCode(activity, text, "UTF-8", HashMap<Any, Any>(), 500, 500))
    }
}
