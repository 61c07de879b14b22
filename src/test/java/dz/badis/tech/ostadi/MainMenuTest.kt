/*
 * Drives the MainMenu activity under Robolectric and checks its start-up screen, language
 * switching, lesson/exercise toggle, navigation, settings dialogs and activation flow. Each test
 * starts with a fixed ANDROID_ID and an emptied Paper book, builds the activity through launch(),
 * acts through clicks or popup callbacks via settings(), and runs the main looper with idle() so
 * posted work and database callbacks finish before it asserts. Helpers read state back: labels()
 * gives the visible texts in a fixed order, remote() reads a FirebaseDatabase path, and shows()
 * compares a dialog's QR bitmap with freshly generated codes. deviceCode, built from the fixed id,
 * ties the activation dialog's text to the row CodesDatabaseHelper stores.
 */
package dz.badis.tech.ostadi

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dz.badis.tech.ostadi.android_classes.CodesDatabaseHelper
import dz.badis.tech.ostadi.android_classes.EditNameDialog
import dz.badis.tech.ostadi.android_classes.Encrypt
import dz.badis.tech.ostadi.android_classes.QrDialog
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Native graphics: the QR images are compared pixel by pixel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainMenuTest {
    /**
     * A getter, so each use asks Robolectric for the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Written into Settings.Secure before every launch; the expected QR texts and the users/ path
     * in Firebase are built from it.
     */
    private val androidId = "5a6b7c8d9e0f1a2b"
    /**
     * Recomputed on each read from the fixed id; compared with the activation dialog's text and
     * the first column of the stored row, and raised by 1 to build a code that belongs to some
     * other device.
     */
    private val deviceCode get() = Encrypt.encrypt(androidId, 12)

    /** Paper's books outlive a test (static), so each test starts from an empty one. */
    @Before
    fun freshState() {
        // Set before any launch so the activity reads this id; otherwise deviceCode and the users/
        // path would not match what the activity uses.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // init has to run before book() is used; destroy then drops every key, such as language
        // and user, that an earlier test wrote.
        Paper.init(app)
        Paper.book().destroy()
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock, so delayed posts
     * such as the image dialog's dismissal stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Settings card, then the item of the popup it opens (or of the language popup after it). */
    private fun settings(menu: MainMenu, vararg items: Int) {
        // Clicking the card opens the settings popup that the first item is looked up in.
        menu.findViewById<CardView>(R.id.setting).performClick()
        for (item in items) {
            // Looked up again on every round: after languageBtnMenu the latest popup is the
            // language one, so a second id reaches it.
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // Calls the popup's listener directly with the item found by id, bypassing a touch on
            // the menu.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            idle()
        }
    }

    /**
     * The order is the one the arabic list and the English list use, with the two toggle labels
     * last.
     */
    private fun labels(menu: MainMenu) = listOf(R.id.firstText, R.id.secondText, R.id.thirdText, R.id.forthText,
        R.id.text_setting, R.id.lessonToggle, R.id.exoToggle).map { menu.findViewById<TextView>(it).text.toString() }

    /**
     * Expected texts in labels() order, used for the default start and after switching back from
     * English.
     */
    private val arabic = listOf("السنة الأولى", "السنة الثانية", "السنة الثالثة", "السنة الرابعة", "الإعدادات", "تمارين", "دروس")

    private fun bemVisibility(menu: MainMenu) = menu.findViewById<CardView>(R.id.bem).visibility

    private fun adVisibility(menu: MainMenu) = menu.findViewById<AdView>(R.id.adView).visibility

    /** The value stored at path in the Firebase stand-in. */
    private fun remote(path: String): Any? {
        // Filled by the callback; stays null if onDataChange never runs.
        var value: Any? = null
        // The single-value listener answers asynchronously, so the looper has to run before the
        // value can be read.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            // getValue with Any gives a Map for a node that has children, which is why the name
            // test compares against a map.
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(Any::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /**
     * Each call builds a new activity, while the Paper book and the databases persist, which the
     * restart and next-start tests depend on.
     */
    private fun launch(): MainMenu {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("dz.badis.tech.ostadi", MainMenu::class.java.name)
        // setup() runs the activity through create, start and resume before the looper is idled.
        val menu = Robolectric.buildActivity(MainMenu::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return menu
    }

    @Test
    fun startsWithYearCardsExamCardAndToggle() {
        val menu = launch()
        for (id in listOf(R.id.first, R.id.second, R.id.third, R.id.forth, R.id.bem)) {
            val card = menu.findViewById<CardView>(id)
            assertEquals(View.VISIBLE, card.visibility)
        }
        // The toggle starts checked; the toggle test's first click therefore unchecks it.
        assertTrue(menu.findViewById<ToggleButton>(R.id.toggleButton).isChecked)
    }

    @Test
    fun startShowsImageDialogFor3500msAndWithoutActivationSaysNotActiveAndKeepsAd() {
        val menu = launch()
        // The first dialog shown in the test is the image dialog that launch opened.
        val image = ShadowDialog.getShownDialogs().first()
        assertTrue(image.isShowing)
        // With no activation stored, start-up ends with this toast and leaves the ad visible.
        assertEquals("not active version", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, adVisibility(menu))
        // Advancing the clock by exactly 3500 ms has to be enough for the delayed dismissal to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertFalse(image.isShowing)
    }

    @Test
    fun leavingTheMenuRemovesItsRepostingRunnable() {
        val controller = Robolectric.buildActivity(MainMenu::class.java).setup()
        // Private fields read by reflection; after setup the runnable must be queued on that
        // handler.
        val handler = ReflectionHelpers.getField<Handler>(controller.get(), "handler")
        val runnable = ReflectionHelpers.getField<Runnable>(controller.get(), "runnable")
        assertTrue(handler.hasCallbacks(runnable))
        controller.pause().stop().destroy()
        // Once destroyed, the activity must have removed the runnable, otherwise it would keep
        // posting itself.
        assertFalse(handler.hasCallbacks(runnable))
    }

    @Test
    fun unknownStoredLanguageIsWrittenBackAsArabic() {
        // An unknown code stands in the book before launch.
        Paper.book().write("language", "fr")
        val menu = launch()
        // The activity replaces the unknown value with "ar" and shows the Arabic labels and the
        // exam card.
        assertEquals("ar", Paper.book().read<String>("language"))
        assertEquals(arabic, labels(menu))
        assertEquals(View.VISIBLE, bemVisibility(menu))
    }

    @Test
    fun languageEnglishHidesExamCardAndSurvivesRestartArabicBringsItBack() {
        val menu = launch()
        // Second id is chosen in the language popup that languageBtnMenu opened.
        settings(menu, R.id.languageBtnMenu, R.id.englishMenu)
        val english = listOf("First year", "Second year", "Third year", "Fourth year", "Settings", "Exercises", "Lessons")
        assertEquals(english, labels(menu))
        assertEquals(View.GONE, bemVisibility(menu))

        // A new activity with the same book: English is read back from Paper, so the exam card
        // stays gone.
        val restarted = launch()
        assertEquals(english, labels(restarted))
        assertEquals(View.GONE, bemVisibility(restarted))
        // In the language popup the Arabic entry is reached with R.id.nameMenu.
        settings(restarted, R.id.languageBtnMenu, R.id.nameMenu)
        assertEquals(arabic, labels(restarted))
        assertEquals(View.VISIBLE, bemVisibility(restarted))
        assertEquals("ar", Paper.book().read<String>("language"))
    }

    @Test
    fun toggleSwapsDrawableAndLabelColoursAndYearCardPassesItsState() {
        val menu = launch()
        val toggle = menu.findViewById<ToggleButton>(R.id.toggleButton)
        val lesson = menu.findViewById<TextView>(R.id.lessonToggle)
        val exercise = menu.findViewById<TextView>(R.id.exoToggle)
        val dark = menu.resources.getColor(R.color.colorPrimaryDark)
        val plain = menu.resources.getColor(R.color.textColor)
        // The colours must differ, or the colour checks below could not tell the labels apart.
        assertNotEquals(dark, plain)

        // First click unchecks: the plain drawable shows, the lesson label turns dark and the
        // exercise label plain.
        toggle.performClick()
        assertSame(ReflectionHelpers.getField(menu, "toggleDrawable"), toggle.background)
        assertEquals(listOf(dark, plain), listOf(lesson.currentTextColor, exercise.currentTextColor))
        menu.findViewById<CardView>(R.id.second).performClick()
        // The default is true, so false can only come from the extra the card put on the intent.
        assertFalse(shadowOf(menu).nextStartedActivity.getBooleanExtra("checked", true))

        // Second click checks it again and swaps drawable and colours back.
        toggle.performClick()
        assertSame(ReflectionHelpers.getField(menu, "toggleActiveDrawable"), toggle.background)
        assertEquals(listOf(plain, dark), listOf(lesson.currentTextColor, exercise.currentTextColor))
        menu.findViewById<CardView>(R.id.second).performClick()
        assertTrue(shadowOf(menu).nextStartedActivity.getBooleanExtra("checked", false))
    }

    @Test
    fun yearCardsStartMainActivityWithTheirLevelAndExamCardStartsWebView() {
        val menu = launch()
        listOf(R.id.first, R.id.second, R.id.third, R.id.forth).forEachIndexed { i, id ->
            menu.findViewById<CardView>(id).performClick()
            // nextStartedActivity consumes the intent, so each round reads only the one the card
            // just started.
            val started = shadowOf(menu).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // Card at index i passes level i + 1: first 1, forth 4.
            assertEquals(i + 1, started.getIntExtra("level", -1))
        }
        menu.findViewById<CardView>(R.id.bem).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }

    /**
     * Throws ClassCastException if the latest dialog is of any other type.
     */
    private fun qrDialog(): QrDialog = ShadowDialog.getLatestDialog() as QrDialog

    private fun shows(dialog: Dialog, text: String) {
        assertEquals(text, dialog.findViewById<TextView>(R.id.qrText).text.toString())
        val image = (dialog.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        // Same text, UTF-8, empty hints and 500 by 500 must give an identical bitmap.
        assertTrue(image.sameAs(Encrypt.CreateQRCode(app, text, "UTF-8", HashMap<Any, Any>(), 500, 500)))
        // Appending "0" must change the bitmap, so a match really depends on the text.
        assertFalse(image.sameAs(Encrypt.CreateQRCode(app, text + "0", "UTF-8", HashMap<Any, Any>(), 500, 500)))
    }

    @Test
    fun logoOpensActivationDialogWithDeviceCodeAsTextAndQrAndTheCodeEntry() {
        val menu = launch()
        // The logo image opens the activation dialog.
        menu.findViewById<ImageView>(R.id.imageView2).performClick()
        val dialog = qrDialog()
        assertTrue(dialog.isShowing)
        assertEquals(menu.getString(R.string.activate_product), shadowOf(dialog).title)
        // Device code shown as text and as QR.
        shows(dialog, deviceCode.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<EditText>(R.id.activationText).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<Button>(R.id.activationConfirm).visibility)
    }

    @Test
    fun addTeacherShowsUserAndDeviceIdAsQrOnly() {
        // Stored user in "class;name" form, the form the name test saves.
        Paper.book().write("user", "4M1;Ali")
        val menu = launch()
        settings(menu, R.id.addTeacherMenu)
        val dialog = qrDialog()
        assertEquals(menu.getString(R.string.addTeacher), shadowOf(dialog).title)
        // The dialog appends ";" and the device id to the stored user string.
        shows(dialog, "4M1;Ali;$androidId")
        // Without an entry field and button, this dialog only shows the QR.
        assertEquals(View.GONE, dialog.findViewById<EditText>(R.id.activationText).visibility)
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.activationConfirm).visibility)
    }

    @Test
    fun nameIsSavedToPaperAndFirebaseAndFillsTheDialogNextTime() {
        val menu = launch()
        settings(menu, R.id.nameMenu)
        val dialog = ShadowDialog.getLatestDialog() as EditNameDialog
        dialog.findViewById<EditText>(R.id.nameEditText).setText("Ali")
        dialog.findViewById<EditText>(R.id.classEditText).setText("4M1")
        // Saving writes to Paper and Firebase and closes the dialog once the looper has run.
        dialog.findViewById<Button>(R.id.saveName).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The write calls the dialog's listener back: its fields keep the saved values once.
        assertEquals(listOf("Ali", "4M1"), listOf(R.id.nameEditText, R.id.classEditText).map { dialog.findViewById<EditText>(it).text.toString() })
        // Saved as class, then ";", then name.
        assertEquals("4M1;Ali", Paper.book().read<String>("user"))
        // Firebase holds both fields under users/ followed by the device id.
        assertEquals(mapOf("Name" to "Ali", "Class" to "4M1"), remote("users/$androidId"))

        settings(menu, R.id.nameMenu)
        val again = ShadowDialog.getLatestDialog() as EditNameDialog
        // A new dialog instance is opened, filled from the saved values.
        assertTrue(again !== dialog && again.isShowing)
        assertEquals("Ali", again.findViewById<EditText>(R.id.nameEditText).text.toString())
        assertEquals("4M1", again.findViewById<EditText>(R.id.classEditText).text.toString())
    }

    @Test
    fun aboutAppAndAboutDeveloperShowTheirTexts() {
        val menu = launch()
        settings(menu, R.id.aboutAppMenu)
        val about = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(menu.getString(R.string.about), about.title)
        val text = about.message.toString()
        // Each of these strings has to appear somewhere in the message.
        for (part in listOf(R.string.app_name, R.string.about_app_msg1, R.string.about_app_msg2,
                R.string.about_app_msg3, R.string.about_app_msg4)) {
            assertTrue(text.contains(menu.getString(part)))
        }

        settings(menu, R.id.aboutDevloperMenu)
        val developer = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(menu.getString(R.string.developer_info), developer.title)
        // The developer dialog is checked for one fixed line of its message.
        assertTrue(developer.message.toString().contains("Name : Sami Benali"))
    }

    @Test
    fun privacyOpensThePageWithArSuffixOnlyInArabic() {
        // No language stored yet (a first start): Arabic, the default.
        val menu = launch()
        settings(menu, R.id.privacyMenu)
        val arabicPage = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, arabicPage.action)
        // Arabic, the default, adds the -ar suffix to the page name.
        assertTrue(arabicPage.dataString!!.endsWith("/privacy-policy/index-ar.html"))

        settings(menu, R.id.languageBtnMenu, R.id.englishMenu)
        settings(menu, R.id.privacyMenu)
        // After switching to English the same item opens the page without the suffix.
        assertTrue(shadowOf(menu).nextStartedActivity.dataString!!.endsWith("/privacy-policy/index.html"))
    }

    @Test
    fun reportStartsMainActivityAtLevelZeroAndExitFinishes() {
        val menu = launch()
        settings(menu, R.id.reportMenu)
        val report = shadowOf(menu).nextStartedActivity
        assertEquals(MainActivity::class.java.name, report.component!!.className)
        // The report opens MainActivity with level 0, the value ReportTest launches it with.
        assertEquals(0, report.getIntExtra("level", -1))
        assertFalse(menu.isFinishing)
        settings(menu, R.id.exitMenu)
        // Exit finishes the activity.
        assertTrue(menu.isFinishing)
    }

    @Test
    fun storedActivationOfAnotherDeviceIsRefusedAndAdStays() {
        // Row whose code is deviceCode + 1, so it belongs to a different device.
        CodesDatabaseHelper(app).insert(deviceCode + 1, 10, 2005, 123456789)
        val menu = launch()
        // Start-up toasts the stored code, then the not-active text, and the ad stays visible.
        assertTrue(ShadowToast.showedToast((deviceCode + 1).toString()))
        assertEquals("not active version", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, adVisibility(menu))
    }

    @Test
    fun typedActivationIsStoredAndRecordedForThePayerThenRefusedOnNextStart() {
        // The value at Sellers/10 names the node the activation is recorded under.
        FirebaseDatabase.getInstance().getReference("Sellers/10").setValue("payer10")
        val menu = launch()
        menu.findViewById<ImageView>(R.id.imageView2).performClick()
        val dialog = qrDialog()
        // Three ";"-separated fields, the form the malformed test varies.
        dialog.findViewById<EditText>(R.id.activationText).setText("10;2005;123456789")
        dialog.findViewById<Button>(R.id.activationConfirm).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The confirmed code is stored: column 0 deviceCode, 1 and 2 the first two fields, 4 the
        // third, 3 today's date as dd-MM-yyyy.
        val row = CodesDatabaseHelper(app).getAllData()
        assertTrue(row.moveToFirst())
        assertEquals(listOf(deviceCode, 10L, 2005L, 123456789L, SimpleDateFormat("dd-MM-yyyy").format(Date())),
            listOf(row.getLong(0), row.getLong(1), row.getLong(2), row.getLong(4), row.getString(3)))
        val day = SimpleDateFormat("yyyy/MM/dd").format(Date())
        // Recorded under Sellers, the value read from Sellers/10, today's yyyy/MM/dd date and the
        // device code, with type "month".
        assertEquals("month", remote("Sellers/payer10/$day/$deviceCode/type"))

        val next = launch()
        // On the next start the stored row gives this toast, then the not-active text, and the ad
        // stays.
        assertTrue(ShadowToast.showedToast("sellerId a valid code "))
        assertEquals("not active version", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, adVisibility(next))
    }

    @Test
    fun malformedActivationTextIsRefusedAndStoresNothing() {
        val menu = launch()
        menu.findViewById<ImageView>(R.id.imageView2).performClick()
        val dialog = qrDialog()
        // Too few fields, a word where the second number goes, a non-digit in the third, and a
        // leading minus or plus on the first.
        for (text in listOf("10;2005", "10;month;123456789", "10;2005;12x", "-7;2005;123", "+7;2005;123")) {
            // Cleared so the latest toast is the one from this attempt.
            ShadowToast.reset()
            dialog.findViewById<EditText>(R.id.activationText).setText(text)
            dialog.findViewById<Button>(R.id.activationConfirm).performClick()
            assertEquals(menu.getString(R.string.activation_refused), ShadowToast.getTextOfLatestToast())
            // A refused code leaves the dialog open for another try.
            assertTrue(dialog.isShowing)
        }
        // No attempt stored a row.
        assertEquals(0, CodesDatabaseHelper(app).getAllData().count)
    }
}
