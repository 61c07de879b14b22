/*
 * Extension functions on Activity back the shared menu items. aboutUs and aboutApp build an HTML
 * string, render it with Html.fromHtml in an AlertDialog, and turn any exception into a short
 * toast. getMyQrCode fills a QrDialog with text built from the device's ANDROID_ID. goPrivacy
 * opens a browser on a page chosen by the stored language. The last two read Paper's default book,
 * so Paper must already be initialised.
 */
package dz.badis.tech.ostadi

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.Html
import android.widget.Toast
import dz.badis.tech.ostadi.android_classes.Encrypt
import dz.badis.tech.ostadi.android_classes.QrDialog
import io.paperdb.Paper

// Menu items that MainMenu and MainActivity share (about, privacy, QR codes): one piece of code
// serves both screens.

/**
 * Shows developer info as HTML in an alert. Any exception is shown as a short toast.
 */
fun Activity.aboutUs(): Any {
    // The try expression yields either the AlertDialog returned by show() or Unit from the toast's
    // show(), which is why the return type is Any.
    return try {

        val builder = AlertDialog.Builder(this)
        var message = "<font color='#AA2132'><A3> " + "المطور : " + "</A3></font><br>"
        message += "<b> " + "الإسم" + "</b> : "
        message += "سامي بن علي" + "<br>"
        message += "<b> " + "المهنة " + "</b> : "
        message += "أستاذ تعليم متوسط" + "<br>"
        message += "<b>" + "المستوى :" + "</b> "
        message += "ماستر شبكات و وسائط متعددة <br>"
        message += "<b>" + "البريد الإلكتروني" + "</b> : "
        message += "developer@mail.example<br><br>"
        message += "<font color='#4AA132'><A3>Developer :</A3></font><br>"

        message += "<b>Name</b> : "
        message += "Sami Benali" + "<br>"
        message += "<b>Profession : </b> "
        message += "Professor of intermediate education" + "<br>"
        message += "<b>Master in Network and multimedia</b><br>"

        message += "<b>E-mail</b> : "
        message += "developer@mail.example"


        // The empty click handler still closes the dialog, because AlertDialog buttons dismiss it
        // after their listener runs.
        builder.setTitle(R.string.developer_info)
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.ok)) { dialog, which -> }
                .show()


    } catch (e: Exception) {
        Toast.makeText(
                applicationContext,
                e.toString(), Toast.LENGTH_SHORT
        ).show()
    }

}

/**
 * The "more" button opens a browser link. Cancel only closes the dialog.
 */
fun Activity.aboutApp(): Any {
    return try {

        val builder = AlertDialog.Builder(this)
        // The four about_app_msg resources become paragraphs below the app name.
        var message = "<font color='#AA2132'><b> " + getString(R.string.app_name) + " </b></font><br>"

        message += "<p>" + getString(R.string.about_app_msg1) + "</p></br>"
        message += "<p>" + getString(R.string.about_app_msg2) + "</p></br>"
        message += "<p>" + getString(R.string.about_app_msg3) + "</p></br>"
        message += "<p>" + getString(R.string.about_app_msg4) + "</p></br>"
        builder.setTitle(R.string.about)
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.more)) { dialog, which ->
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/open?id=FILE_ID"))
                    startActivity(browserIntent)
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
                .show()
    } catch (e: Exception) {
        Toast.makeText(
                applicationContext,
                e.toString(), Toast.LENGTH_SHORT
        ).show()
    }

}
@SuppressLint("HardwareIds")
fun Activity.getMyQrCode(isTeacher :Boolean =false){
    var phoneId  = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID)
    // create() has to come before setTitle and setMessage, because QrDialog.create sets the
    // content view that those methods search with findViewById.
    var builder = QrDialog(this)
    builder.create()
    // With isTeacher false, setTitle also shows the activation field and its confirm button.
    builder.setTitle(getString(if(isTeacher)R.string.addTeacher else R.string.activate_product),isTeacher)
    // The 12 here must match the one checkCode uses for BayerID.
    builder.setMessage( if(!isTeacher)Encrypt.encrypt(phoneId,12).toString() else "${Paper.book().read<String>("user")};$phoneId")
    builder.show()
}
fun Activity.goPrivacy(){
    // When the stored language is "ar", or when none is stored, the page name gets an "-ar"
    // suffix. Any other language gives the plain index page.
    val url = "https://app-site.example/ostadi/privacy-policy/index"+
            (if(Paper.book().read<Any>("language", "ar") as String =="ar") "-ar" else "")+".html"
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    startActivity(browserIntent)
}
