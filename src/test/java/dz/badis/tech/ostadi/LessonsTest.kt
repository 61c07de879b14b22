/*
 * Robolectric tests drive MainActivity through the lessons. They cover lists loaded from a
 * downloaded or cached JSON file, moving between a lesson's parts, answers typed on the keypad or
 * the system keyboard, and the messages the check returns. They also cover local score rows and
 * the copy sent under reports in Firebase, the solution view, switching language from the option
 * menu, and the proportionality table in the web view. setUp fixes the device id, the stored
 * language and an empty reports node. Several helpers clear a text view before acting and then
 * wait for it to fill again, so they cannot mistake old text for the new result.
 */
package dz.badis.tech.ostadi

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import dz.badis.tech.ostadi.android_classes.ScoresDatabaseHelper
import dz.badis.tech.ostadi.classes.Equality
import io.paperdb.Paper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.math.BigInteger
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LessonsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This id becomes a segment of the reports path that the scoring test reads back.
     */
    private val device = "lessons-device"

    @Before
    fun setUp() {
        // Fixing ANDROID_ID makes the device segment of the reports path predictable.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        // Paper has to be initialised before the book is written here or read by the app.
        Paper.init(app)
        // Arabic is the default; openCached and some tests overwrite it.
        Paper.book().write("language", "ar")
        // The Firebase stand-in outlives a test: no scores of an earlier test come back down.
        FirebaseDatabase.getInstance().getReference("reports").setValue(null)
    }

    /** The served lesson file of [year] in [lang]. */
    private fun served(year: Int, lang: String) = File("stubs/server/lessons/lessons_${year}_$lang.json")

    /** Puts the served file where MainActivity looks before it downloads. */
    private fun cache(year: Int, lang: String) {
        // The copy overwrites any existing file, so a lesson file left by an earlier test is
        // replaced by the served one.
        val dir = File(app.packageManager.getPackageInfo(app.packageName, 0).applicationInfo.dataDir, "lessons")
        dir.mkdirs()
        served(year, lang).copyTo(File(dir, "lessons_${year}_$lang.json"), true)
    }

    private fun launch(year: Int, checked: Boolean): MainActivity {
        // The level extra picks the year whose lessons are listed, and checked is passed through
        // as given.
        val intent = Intent(app, MainActivity::class.java).putExtra("level", year).putExtra("checked", checked)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Lets the main looper and the background tasks run until [done], for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        // Each pass advances the looper's clock by 20 ms, so delayed messages fire, then sleeps 50
        // ms for the background tasks. 400 passes add up to the 20 s limit.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun openLesson(activity: MainActivity, index: Int) {
        val list = activity.findViewById<ListView>(R.id.lessonsList)
        waitFor { (list.adapter?.count ?: 0) > index }
        // Clearing the name first makes the wait below see the newly opened lesson, not the
        // previous one.
        activity.findViewById<TextView>(R.id.nameTxt).text = ""
        list.performItemClick(null, index, 0)
        waitFor { text(activity, R.id.nameTxt).isNotEmpty() }
    }

    /** MainActivity of [year] in [lang] from the cached lesson file, with lesson [index] open. */
    private fun openCached(year: Int, lang: String, checked: Boolean, index: Int): MainActivity {
        cache(year, lang)
        Paper.book().write("language", lang)
        return launch(year, checked).also { openLesson(it, index) }
    }

    /** Presses [button] and waits for the question that it loads. */
    private fun newQuestion(activity: MainActivity, button: Int): String {
        // Same pattern as openLesson: clearing the example first ensures the returned text belongs
        // to the new question.
        activity.findViewById<TextView>(R.id.exampleTxt).text = ""
        activity.findViewById<Button>(button).performClick()
        waitFor { text(activity, R.id.exampleTxt).isNotEmpty() }
        return text(activity, R.id.exampleTxt)
    }

    private fun names(year: Int, lang: String): List<String> {
        // Names come straight from the served file, independently of how the app parses it.
        val lessons = JSONArray(served(year, lang).readText())
        return (0 until lessons.length()).map { lessons.getJSONObject(it).getString("name") }
    }

    @Test
    fun yearListsItsLessonsFromTheDownloadedFile() {
        server.FileServer.start()
        val activity = launch(2, true)
        val list = activity.findViewById<ListView>(R.id.lessonsList)
        waitFor { list.adapter != null }
        assertEquals(names(2, "ar"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // The package-level level holds the launched year.
        assertEquals(2, level)
        // The downloaded file is kept where later launches look for it.
        assertTrue(MainActivity.loadFile(activity, "lessons_2_ar.json").isFile)
    }

    @Test
    fun lessonShowsRuleAndExampleAndMovesThroughItsParts() {
        val activity = openCached(1, "en", true, 0)
        assertEquals("Chains of operations", text(activity, R.id.nameTxt))
        assertEquals("Addition and subtraction", text(activity, R.id.titleTxt))
        assertEquals("Without brackets, compute from left to right.", text(activity, R.id.ruleTxt))
        assertEquals("Example\n12 - 5 + 3 = 7 + 3 = 10", text(activity, R.id.exampleTxt))
        activity.findViewById<Button>(R.id.forwardBtn).performClick()
        waitFor { text(activity, R.id.titleTxt) == "Multiplication and division" }
        // The last part: forward stays, back returns to part 1.
        assertFalse(activity.goForward())
        activity.findViewById<Button>(R.id.backBtn).performClick()
        waitFor { text(activity, R.id.titleTxt) == "Addition and subtraction" }
        // Year 1 fractions: LoadLessonAsyncTask reads part n as n - 3, so the file numbers them from -2.
        activity.onBackPressed()
        openLesson(activity, 3)
        assertEquals("Same denominators", text(activity, R.id.titleTxt))
    }

    /** Types [answer] on the keypad, after deleting [erase] characters of the focused line. */
    private fun type(activity: MainActivity, answer: String, erase: Int = 0) {
        // Only digits and the fraction key are mapped; any other character makes getValue throw.
        val keys = mapOf('0' to R.id.buttonZero, '1' to R.id.buttonOne, '2' to R.id.buttonTwo, '3' to R.id.buttonThree,
            '4' to R.id.buttonFore, '5' to R.id.buttonFive, '6' to R.id.buttonSix, '7' to R.id.buttonSeven,
            '8' to R.id.buttonEight, '9' to R.id.buttonNine, '/' to R.id.buttonFraction)
        // Each backspace press removes one character of the focused line.
        repeat(erase) { activity.findViewById<android.view.View>(R.id.buttonBackspace).performClick() }
        for (c in answer) activity.findViewById<android.view.View>(keys.getValue(c)).performClick()
    }

    private fun check(activity: MainActivity): String {
        activity.findViewById<TextView>(R.id.resultTxt).text = ""
        activity.findViewById<Button>(R.id.checkBtn).performClick()
        waitFor { text(activity, R.id.resultTxt).isNotEmpty() }
        return text(activity, R.id.resultTxt)
    }

    /** Types [text] on the focused line through its input connection, as the system keyboard does. */
    private fun typeLine(activity: MainActivity, text: String) {
        // Committing through the input connection feeds the line as a keyboard would, bypassing
        // the keypad buttons.
        activity.getFocusedView()!!.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
    }

    /** The sum or difference of the two fractions that [question] shows, reduced, as the check asks; zero as 0 over their common denominator. */
    private fun reduced(question: String): String {
        // The groups are numerator 1, denominator 1, the sign, numerator 2 and denominator 2. For
        // \frac{1}{4}+\frac{1}{6}, nom is 1*6+1*4 = 10 over 24, the gcd is 2, and the result is
        // 5/12.
        val q = Regex("""\\frac\{(\d+)\}\{(\d+)\}([+-])\\frac\{(\d+)\}\{(\d+)\}""").find(question)!!.groupValues
        val (n1, d1, n2, d2) = listOf(q[1], q[2], q[4], q[5]).map { BigInteger(it) }
        val nom = if (q[3] == "+") n1 * d2 + n2 * d1 else n1 * d2 - n2 * d1
        val g = nom.gcd(d1 * d2)
        // A zero result keeps the lowest common denominator. For \frac{3}{4}-\frac{3}{4} this
        // gives 0/(16/4) = 0/4.
        return if (nom.signum() == 0) "0/${d1 * d2 / d1.gcd(d2)}" else "${nom / g}/${d1 * d2 / g}"
    }

    /** The local row of lesson kind [job] in [year]: attempts, correct answers and whether it was sent. */
    private fun scoreRow(job: Int = 7, year: Int = 1): List<Int> {
        // Exactly one row is expected, so repeated checks of one exercise add up in a single row
        // rather than adding rows.
        val c = ScoresDatabaseHelper(app).getAllData()
        assertEquals(1, c.count)
        c.moveToFirst()
        assertEquals(listOf(job, year), listOf(c.getInt(c.getColumnIndex("lessonID")), c.getInt(c.getColumnIndex("Level"))))
        return listOf(c.getInt(c.getColumnIndex("Attempts")), c.getInt(c.getColumnIndex("Correct")), c.getInt(c.getColumnIndex("Loaded")))
    }

    @Test
    fun exerciseIsCheckedScoredSentAndSolved() {
        val activity = openCached(1, "ar", false, 3)
        // Part 1 of year 1 fractions: a/d ± b/d.
        val q = Regex("""\\frac\{(\d+)\}\{(\d+)\}""").find(text(activity, R.id.exampleTxt))!!.groupValues
        val right = reduced(text(activity, R.id.exampleTxt))
        // One is added to the numerator, so 5/12 becomes 6/12, which is not the reduced sum.
        val wrong = "${right.substringBefore('/').toLong() + 1}/${right.substringAfter('/')}"
        assertTrue(activity.findViewById<android.view.View>(R.id.keyboardBox).isShown)
        type(activity, right)
        assertEquals(right, activity.getFocusedView()!!.text.toString())

        assertEquals(activity.getString(R.string.goodjob), check(activity))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.goodjob), dialog.findViewById<TextView>(R.id.message).text.toString())
        // One attempt, one correct answer, and the row is marked as sent.
        assertEquals(listOf(1, 1, 1), scoreRow())
        // The date's three parts go into the path in reverse order, followed by the device, lesson
        // kind 7 and year 1.
        val date = ScoresDatabaseHelper.currentDate.split("-")
        var sent: DataSnapshot? = null
        FirebaseDatabase.getInstance().reference.child("reports/${date[2]}/$device/${date[1]}/${date[0]}/7/1")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) { sent = dataSnapshot }
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        waitFor { sent != null }
        // Firebase returns whole numbers as Long, so the expected map uses 1L.
        assertEquals(mapOf("Attempts" to 1L, "Correct" to 1L), sent!!.getValue(Map::class.java))

        // The whole correct answer is erased before the wrong one is typed on the same line.
        type(activity, wrong, erase = right.length)
        assertEquals(wrong, activity.getFocusedView()!!.text.toString())
        assertEquals(activity.getString(R.string.wrong_in), check(activity))
        // A wrong answer adds an attempt without a correct answer, and the row stays marked as
        // sent.
        assertEquals(listOf(2, 1, 1), scoreRow())

        activity.findViewById<Button>(R.id.solutionBtn).performClick()
        // The solution is a LaTeX aligned block, which must contain the question's first fraction.
        waitFor { text(activity, R.id.answerTxt).startsWith("\\begin{aligned}") }
        assertTrue(text(activity, R.id.answerTxt).contains("\\frac{${q[1]}}{${q[2]}}"))
    }

    @Test
    fun divisionAndRoundingQuestionsReadAsSentencesAndAnEmptyAnswerIsRefusedUnscored() {
        val activity = openCached(1, "en", false, 2)
        // matchEntire fails unless the question text is exactly this sentence, apart from trailing
        // spaces.
        val (a, b) = Regex("""Do the Euclidean division of (\d+) by (\d+)\.\s*""").matchEntire(text(activity, R.id.exampleTxt))!!
            .destructured.toList().map { it.toInt() }
        // The empty answer is refused, yet it still leaves a row with one attempt and no correct
        // answer.
        assertEquals(activity.getString(R.string.unaccepted), check(activity))
        assertEquals(listOf(1, 0, 1), scoreRow(13))
        // The answer takes the form a = b × quotient + remainder; for 17 by 5 it is 17=5×3+2.
        typeLine(activity, "$a=$b×${a / b}+${a % b}")
        assertEquals(activity.getString(R.string.goodjob), check(activity))
        assertEquals(listOf(2, 1, 1), scoreRow(13))
        // Part 2: the place to round to, "the unit" or 0.1, 0.01, 0.001, follows "to".
        val rounding = newQuestion(activity, R.id.forwardBtn)
        assertTrue(rounding, Regex("""Round [\d.]+ to (the unit|0\.0{0,2}1), by (default|excess) \(rounded (down|up)\)\.\s*""").matches(rounding))
    }

    @Test
    fun letterOutsideXToZIsRefusedAndTheScreenGoesOnChecking() {
        // Chains of operations, part 1 (level 7): a ± b ± c.
        val activity = openCached(1, "en", false, 0)
        // Each number keeps a sign written directly before it, so 7-2+4 sums to 9.
        val value = Regex("[+-]?\\d+").findAll(text(activity, R.id.exampleTxt)).sumOf { it.value.toInt() }
        typeLine(activity, "abc")
        assertEquals(activity.getString(R.string.unaccepted), check(activity))
        // The three letters typed just before are erased on the keypad.
        type(activity, "", erase = 3)
        typeLine(activity, "$value")
        assertEquals(activity.getString(R.string.goodjob), check(activity))
    }

    @Test
    fun equationAnswerWithNoSignIsNotGradedCorrect() {
        // Year 2 equations, part 1 (level 13): b x + c = 0.
        val activity = openCached(2, "en", false, 2)
        type(activity, "5")
        // A bare number with no sign or variable gets keep_resolve, not goodjob.
        assertEquals(activity.getString(R.string.keep_resolve), check(activity))
        // The scored row is lesson kind 4 of year 2: one attempt, no correct answer, and sent.
        assertEquals(listOf(1, 0, 1), scoreRow(4, 2))
    }

    @Test
    fun yearTwoFractionIsCheckedAtTheLevelItWasGeneratedAt() {
        val activity = openCached(2, "ar", false, 4)
        // Part 2, ex_level 2: different denominators, generated at level 2 + 6.
        type(activity, reduced(newQuestion(activity, R.id.forwardBtn)))
        assertEquals(activity.getString(R.string.goodjob), check(activity))
    }

    @Test
    fun answerLineTakesTheSystemKeyboardForLetters() {
        // Systems, part 1 (level 1): one equation whose solution has x = 1.
        val activity = openCached(4, "en", false, 3)
        var q = text(activity, R.id.exampleTxt)
        // y is the first value in -30..30 that satisfies the question with x = 1; if none fits,
        // first throws.
        fun y() = (-30..30).first { Equality(q).checkFor("x;y", "1;$it", Equality.DOUBLE) }
        // The check reads a line whose constant equals the question's x coefficient as the same
        // equation ("make the coefficients equal"), so such a draw is replaced.
        fun xCoefficient() = Regex("(-?\\d*)x").find(q)!!.groupValues[1].let { if (it == "" || it == "-") "${it}1" else it }.toInt()
        while (xCoefficient() == -y()) q = newQuestion(activity, R.id.nextBtn)
        val line = activity.getFocusedView()!!
        // A tap, made of a down and an up event on the answer line, is what brings up the soft
        // keyboard.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            line.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        typeLine(activity, "y=${y()}")
        assertEquals(activity.getString(R.string.goodjob), check(activity))
    }

    @Test
    fun languageOfTheOptionMenuReloadsTheLesson() {
        cache(1, "en")
        cache(1, "ar")
        Paper.book().write("language", "en")
        val activity = launch(1, true)
        openLesson(activity, 0)
        assertEquals("Chains of operations", text(activity, R.id.nameTxt))
        activity.findViewById<Button>(R.id.loginImg).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The first popup's language item opens a second popup, whose listener is then called
        // directly.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.languageBtnMenu))
        val languages = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(languages).onMenuItemClickListener.onMenuItemClick(languages.menu.findItem(R.id.nameMenu))
        // The lesson reloads in place, and its name changes to the first Arabic lesson name.
        waitFor { text(activity, R.id.nameTxt) == names(1, "ar")[0] }
        assertEquals("ar", Paper.book().read<String>("language"))
        assertEquals("السنة الأولى", text(activity, R.id.searchTeacherTxt))
        // Every button label is re-read after the switch, so the whole screen must be relocalised,
        // not just the lesson.
        assertEquals(listOf("تحقق", "الحل", "تمرين آخر", "السابق", "التالي", "الإعدادات", "خروج"),
            listOf(R.id.checkBtn, R.id.solutionBtn, R.id.nextBtn, R.id.backBtn, R.id.forwardBtn, R.id.loginImg, R.id.exitBtn).map { text(activity, it) })

        // The option menu's report, then back: the year's title again above its lessons.
        activity.findViewById<Button>(R.id.loginImg).performClick()
        val options = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(options).onMenuItemClickListener.onMenuItemClick(options.menu.findItem(R.id.reportMenu))
        // The report replaces the year's title in the header, and back has to restore it.
        assertEquals("التقرير", text(activity, R.id.searchTeacherTxt))
        activity.onBackPressed()
        assertTrue(activity.findViewById<ListView>(R.id.lessonsList).isShown)
        assertEquals("السنة الأولى", text(activity, R.id.searchTeacherTxt))
    }

    @Test
    fun proportionalityTableShowsItsTwoRowsInTheWebView() {
        val activity = openCached(2, "en", false, 3)
        val web = activity.findViewById<WebView>(R.id.questionWeb)
        assertTrue(web.isShown)
        // The shadow keeps the last HTML that was passed to loadDataWithBaseURL.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // "Are x0, x1, x proportional to y0, y1, y?" above a table of the x row and the y row.
        val shown = Regex("\\d+").findAll(html.substringBefore("</p>")).map { it.value.toDouble() }.toList()
        val rows = Regex("<tr>(.*?)</tr>").findAll(html).map { row ->
            Regex("<td[^>]*>([^<]*)</td>").findAll(row.groupValues[1]).map { it.groupValues[1].toDouble() }.toList()
        }.toList()
        // The table's first row must hold the x values and its second row the y values, in the
        // order the question lists them.
        assertEquals(listOf(shown.take(3), shown.drop(3)), rows)
    }
}
