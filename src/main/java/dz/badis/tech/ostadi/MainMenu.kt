/*
 * Shows the app's main menu. It restores the saved language, checks a stored activation record to
 * decide whether to hide the banner ad, and opens MainActivity with a level number and the state
 * of the lesson/exercise toggle. onCreate wires all views once, and updateUI applies the locale
 * and texts again whenever the language changes. A shared ProgressDialog is shown before each
 * launch of MainActivity and dismissed in onStart when the menu becomes visible again. A Handler
 * runnable, started in onCreate and removed in onDestroy, sets the ad's visibility again on each
 * run.
 */
package dz.badis.tech.ostadi

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.PopupMenu
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import dz.badis.tech.ostadi.android_classes.CodesDatabaseHelper
import dz.badis.tech.ostadi.android_classes.Encrypt
import dz.badis.tech.ostadi.android_classes.QrDialog
import dz.badis.tech.ostadi.interfaces.DownloadTaskResponse

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_main_menu2.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class MainMenu : AppCompatActivity(), DownloadTaskResponse {
    /**
     * Animated toggle backgrounds. They are loaded only on API 21 and above and stay null on older
     * devices, where toggle falls back to static drawable resources.
     */
    private var toggleDrawable: AnimatedVectorDrawable? = null
    private var toggleActiveDrawable: AnimatedVectorDrawable? = null
    private var backDrawable: AnimatedVectorDrawable? = null
    private var menuDrawable: AnimatedVectorDrawable? = null
    /**
     * Set from checkCode in onCreate, and overwritten by the repeating runnable before it decides
     * the ad's visibility.
     */
    private var isActive = false
    /**
     * Assigned in onCreate, which runs before onStart, so the lateinit is set when onStart
     * dismisses it.
     */
    lateinit var dialog: ProgressDialog
    /**
     * Keeps its default "ar" when reading the stored language throws.
     */
    var lang: String = "ar"
    /**
     * Points at this activity and is passed as the download callback to
     * MainActivity.downloadFileAndSave.
     */
    private lateinit var response: DownloadTaskResponse
    override fun processDownloadFinish(output: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu2)
        val context: Context = this
        // The splash dialog covers the menu while it initialises and is dismissed by the delayed
        // post 3500 ms later.
        val splashDialog = Dialog(context)
        splashDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        splashDialog.setContentView(R.layout.image_layout)
        splashDialog.show()

        response = this
        findViewById<AdView>(R.id.adView)
                .loadAd(AdRequest.Builder().build())
        // Paper must be initialised before any book() read or write, including the language read
        // just below.
        Paper.init(context)
        try {
            lang = Paper.book().read("language")
        } catch (e: Exception) {
            println(e)
        }

        imageView2.setOnClickListener {
            getMyQrCode()
        }


        // Any stored value other than "en" or "ar" is replaced with "ar" in storage.
        if (lang != "en" && lang != "ar") {
            Paper.book().write("language", "ar")
        }

        updateUI()

       // The indeterminate progress dialog is shown at once and closed by onStart; the card clicks
       // show it again just before opening MainActivity.
       dialog = ProgressDialog.show(this, getString(R.string.isloading),
                getString(R.string.please_wait), true)
        Handler().postDelayed({
            splashDialog.dismiss()
        }, 3500)
        // The result also decides the toast text and whether the ad view is hidden straight away.
        isActive = checkCode()
        val text = if (isActive) "activated" else "not active version"
        Toast.makeText(context,text, Toast.LENGTH_LONG).show()
        if (isActive) {
            findViewById<AdView>(R.id.adView).visibility = View.GONE
        }

        // Starts the repeating runnable after 60 ms. It then reposts itself every 50000 ms until
        // onDestroy.
        handler.postDelayed(runnable,60)
        val first = findViewById<CardView>(R.id.first)
        val second = findViewById<CardView>(R.id.second)
        val third = findViewById<CardView>(R.id.third)
        val forth = findViewById<CardView>(R.id.forth)
        val bem = findViewById<CardView>(R.id.bem)
        val setting = findViewById<CardView>(R.id.setting)
        // The levels sent to MainActivity are 1 to 4 for the four cards, and 0 for the report menu
        // item.
        first.setOnClickListener {
            dialog.show()

            startMainActivity(1)
        }
        third.setOnClickListener {
            dialog.show()
            startMainActivity(3)
        }

        second.setOnClickListener {
            dialog.show()
            startMainActivity(2)
        }
        forth.setOnClickListener {
            dialog.show()
            startMainActivity(4)
        }
        bem.setOnClickListener {

            val intent = Intent(this, WebViewActivity::class.java)
            startActivity(intent)
        }

        // Builds the options popup on each tap and anchors it to the tapped settings card.
        setting.setOnClickListener {view->
            //creating a popup menu
            val popup = PopupMenu(this, view)
            //inflating menu from xml resource
            val inflater = popup.menuInflater
            //adding click listener
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.reportMenu -> {
                        dialog.show()

                        startMainActivity(0)
                    }
                    R.id.addTeacherMenu -> {
                        getMyQrCode(true)
                    }
                    R.id.nameMenu -> {
                        MainActivity.editName(this)
                    }
                    R.id.languageBtnMenu -> {
                        // The language submenu reuses the same anchor view, and its choice is
                        // applied at once through updateUI.
                        val popup2 = PopupMenu(this, view)
                        //adding click listener
                        popup2.setOnMenuItemClickListener { item ->
                            if (item.itemId == R.id.nameMenu) {
                                lang = "ar"
                                Paper.book().write("language", lang)
                            } else {
                                lang = "en"
                                Paper.book().write("language", lang)
                            }
                            updateUI()
                            true
                        }
                        //inflating menu from xml resource
                        val inflater2 = popup2.menuInflater
                        inflater2.inflate(R.menu.language_menu, popup2.menu)
                        popup2.show()
                    }
                    R.id.aboutAppMenu -> {
                        aboutApp()
                    }
                    R.id.privacyMenu -> {
                        goPrivacy()
                    }
                    R.id.aboutDevloperMenu -> {
                        aboutUs()
                    }
                    R.id.exitMenu -> {
                   finish()
                    }
                }

                true
            }
            inflater.inflate(R.menu.option_menu, popup.menu)
            //displaying the popup
            try {
                // force the menu icons to be shown through the internal popup helper
                val fields = popup.javaClass.getDeclaredField("mPopup")
                fields.isAccessible = true
                val menuPopupHelper = fields.get(popup)
                val classPopupHelper = menuPopupHelper.javaClass
                val setForceIcons = classPopupHelper.getDeclaredMethod(
                        "setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)



            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                popup.show()
            }

        }
        val toggleBtn: ToggleButton = findViewById(R.id.toggleButton)

        // Checked is set before the listener is attached, so this initial state plays no toggle
        // animation.
        toggleBtn.isChecked = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menuDrawable = getDrawable(R.drawable.ic_menu_animatable) as AnimatedVectorDrawable
            backDrawable = getDrawable(R.drawable.ic_back_animatable) as AnimatedVectorDrawable
            toggleActiveDrawable = getDrawable(R.drawable.ic_toggle_big_right_animatable) as AnimatedVectorDrawable
            toggleDrawable = getDrawable(R.drawable.ic_toggle_big_left_animatable) as AnimatedVectorDrawable

        }
        // Each change swaps the toggle background and the label colours. The current checked value
        // is also sent to MainActivity as "checked".
        findViewById<ToggleButton>(R.id.toggleButton).setOnCheckedChangeListener { _, isChecked -> toggle(isChecked) }
        // download the first missing pdf only
        for (i in WebViewActivity.years) {
            // Files are named "bem_math_<entry>.pdf" for each entry of WebViewActivity.years.
            // Because of the break, any other missing files wait for later launches.
            if (!MainActivity.loadFile(this, "bem_math_$i.pdf", "bem").exists()) {
                MainActivity.downloadFileAndSave(this,"bem_math_$i.pdf",response,"bem")

                break
            }

        }


    }

    /**
     * The locale is changed on the shared resources first, so the getString calls that follow
     * return strings in the chosen language. The bem card is shown only for Arabic.
     */
    fun updateUI() {

        val config = resources.configuration
        config.setLocale(Locale(lang))
        resources.updateConfiguration(config, resources.displayMetrics)
        lessonToggle.text = resources.getString(R.string.ex)
        exoToggle.text = resources.getString(R.string.lesson)
        firstText.text = getString(R.string.first)
        secondText.text = getString(R.string.second)
        thirdText.text = getString(R.string.third)
        forthText.text = getString(R.string.forth)
        text_setting.text = getString(R.string.setting)
        if (lang == "en") {
            bem.visibility = View.GONE
        } else {
            bem.visibility = View.VISIBLE
        }
    }

    @SuppressLint("SimpleDateFormat", "HardwareIds")
    fun checkCode(): Boolean {
        var output = false
        val context = this
            val db = CodesDatabaseHelper(context)

            val res = db.getAllData()
            if (res.moveToFirst()) {
                var bayerId = res.getLong(res.getColumnIndex("BayerID"))
                var sellerId = res.getString(res.getColumnIndex("SellerID")).toLong()
                var date = res.getString(res.getColumnIndex("Date"))
                var bayType = res.getString(res.getColumnIndex("BayType")).toInt()

                var activateCode = res.getString(res.getColumnIndex("ActivateCode")).toLong()
                val dateformat = SimpleDateFormat("dd-MM-yyyy")
                val d1 = dateformat.parse(date)
                val d2 = Date()
                val c = GregorianCalendar.getInstance()
                c.time = d1
                // The term length comes from the thousands digit of bayType. For 2005, 2005 / 1000
                // = 2, which is even, so one month is added. For 3005 the digit is 3, which is
                // odd, so twelve months are added.
                val monthToAdd = if (bayType / 1000 % 2 == 0) 1 else 12
                c.add(Calendar.MONTH, monthToAdd)
                val bayerDate = c.time

                // Automatic time is required, so that moving the device clock back cannot extend
                // the term. When it is off, the result stays false and the date settings screen is
                // opened.
                val isAutomatic = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
                val android_id = Settings.Secure.getString(contentResolver,
                        Settings.Secure.ANDROID_ID)
                if (bayerId != Encrypt.encrypt(android_id, 12)) {
                    Toast.makeText(context,bayerId.toString(), Toast.LENGTH_LONG).show()
                    return false
                }
                var res2 =Encrypt.checkMatches(sellerId, 12)
                if (res2) {
                    res2 =Encrypt.checkTypeWithDate(date, bayType)
                    if (res2) {
                        res2 = Encrypt.generateCode(sellerId.toString(), bayType.toString(), bayerId.toString()) == activateCode
                        if (res2) {
                            res2 =bayerDate >= d2
                            if (res2) {
                                if (isAutomatic) {

                                    output = true
                                } else {
                                    Toast.makeText(context,R.string.checkDate, Toast.LENGTH_LONG).show()
                                    startActivityForResult(Intent(Settings.ACTION_DATE_SETTINGS), 0)
                                }


                            } else {
                                Toast.makeText(context,"date expired ", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(context,"activationCode is not a valid code ", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context,"type not a valid code ", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context,"sellerId a valid code ", Toast.LENGTH_LONG).show()
                }


            }
        return output

    }

    /**
     * On API 21 and above it plays the matching animated background. If setting or starting it
     * throws, it uses the static left or right resource, and older devices always use the static
     * one. It then updates the label colours.
     */
    fun toggle(isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    findViewById<ToggleButton>(R.id.toggleButton).background = toggleActiveDrawable
                    toggleActiveDrawable?.start()
                } catch (e: Exception) {
                    findViewById<ToggleButton>(R.id.toggleButton).setBackgroundResource(R.drawable.ic_toggle_btn_big_right)
                }

            } else {
                findViewById<ToggleButton>(R.id.toggleButton).setBackgroundResource(R.drawable.ic_toggle_btn_big_right)
            }


        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    findViewById<ToggleButton>(R.id.toggleButton).background = toggleDrawable
                    toggleDrawable?.start()
                } catch (e: Exception) {
                    findViewById<ToggleButton>(R.id.toggleButton).setBackgroundResource(R.drawable.ic_toggle_btn_big_left)
                }

            } else {
                findViewById<ToggleButton>(R.id.toggleButton).setBackgroundResource(R.drawable.ic_toggle_btn_big_left)
            }


        }
        toggleText(isChecked)
    }

    override fun onStart() {
        dialog.dismiss()
        super.onStart()
    }

    /**
     * Stops the repeating runnable, which would otherwise repost itself after the menu is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    /**
     * MainActivity receives the level and whether the toggle is checked.
     */
    fun startMainActivity(lvl: Int) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("level", lvl)
        intent.putExtra("checked", findViewById<ToggleButton>(R.id.toggleButton).isChecked)
        startActivity(intent)
    }


    /**
     * The highlighted label gets colorPrimaryDark and the other gets textColor. When checked,
     * exoToggle is highlighted; when unchecked, lessonToggle is.
     */
    private fun toggleText(isChecked: Boolean) {
        if (!isChecked) {
            exoToggle.setTextColor(resources.getColor(R.color.textColor))
            lessonToggle.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        } else {
            lessonToggle.setTextColor(resources.getColor(R.color.textColor))
            exoToggle.setTextColor(resources.getColor(R.color.colorPrimaryDark))
        }
    }

    /**
     * Created when the activity is constructed, on the main thread, so its posts run on the UI
     * thread and can touch the ad view.
     */
    private val handler: Handler = Handler()
    private val runnable: Runnable = object : Runnable {
        override fun run() {
                isActive = false
            // The runnable reposts itself before updating the view, so the 50000 ms cycle
            // continues until onDestroy removes it.
            handler.postDelayed(this, 50000)
                if (isActive) {

                    findViewById<AdView>(R.id.adView).visibility = View.GONE
                } else {
                    findViewById<AdView>(R.id.adView).visibility = View.VISIBLE}

        }
    }
}
