package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.FirebaseDatabase
import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.SellerValueListener

/**
 * Shows a text and its QR code (Encrypt.CreateQRCode, logo in the middle): the activation code of
 * this device, or the add-teacher text. In activation mode it also takes the seller's activation,
 * the text of the seller's QR code "sellerId;type;activateCode", typed in place of a scan.
 */
class QrDialog(private val activity: Activity) : Dialog(activity) {

    override fun create() {
        setContentView(R.layout.qr_dialog)
        super.create()
    }

    fun setTitle(title: String, isTeacher: Boolean) {
        setTitle(title)
        if (!isTeacher) {
            findViewById<EditText>(R.id.activationText).visibility = View.VISIBLE
            val confirm = findViewById<Button>(R.id.activationConfirm)
            confirm.visibility = View.VISIBLE
            confirm.setOnClickListener { activate() }
        }
    }

    /**
     * Stores the seller's activation for checkCode (next start of MainMenu) and records the sale
     * under the payer that the seller's entry Sellers/<sellerId> holds.
     */
    @SuppressLint("HardwareIds")
    private fun activate() {
        val qrContent = findViewById<EditText>(R.id.activationText).text.toString().split(";")
        // checkCode reads the three fields as digits, so a sign is refused here.
        if (qrContent.size != 3 || qrContent.any { !it.matches(Regex("[0-9]+")) } || qrContent[0].toLongOrNull() == null || qrContent[1].toIntOrNull() == null
                || qrContent[2].toLongOrNull() == null) {
            Toast.makeText(activity, R.string.activation_refused, Toast.LENGTH_LONG).show()
            return
        }
        val bayerId = Encrypt.encrypt(Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID), 12)
        CodesDatabaseHelper(activity).insert(bayerId, qrContent[0].toLong(), qrContent[1].toInt(), qrContent[2].toLong())
        FirebaseDatabase.getInstance().getReference("Sellers/${qrContent[0]}")
                .addListenerForSingleValueEvent(SellerValueListener(bayerId, qrContent))
        dismiss()
    }

    fun setMessage(text: String) {
        findViewById<TextView>(R.id.qrText).text = text
        findViewById<ImageView>(R.id.qrImage).setImageBitmap(
            Encrypt.CreateQRCode(activity, text, "UTF-8", HashMap<Any, Any>(), 500, 500))
    }
}
