/*
 * Checks that MathInputMethodService is declared as an input method whose view is a keyboard with
 * cursor and delete keys, then applies those keys to an EditText. editText() connects the service
 * to a new EditText by calling doStartInput through reflection with that view's InputConnection,
 * as the system would on focus; key() sends one code through onKey. The tests then read the
 * EditText's text and selection.
 */
package dz.badis.tech.ostadi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MathInputMethodServiceTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own service, with no input
     * started until editText() runs.
     */
    private val service = Robolectric.buildService(MathInputMethodService::class.java).create().get()

    /** Starts input on an EditText holding [text], as the system does when it gets the focus. */
    private fun editText(text: String, start: Int, end: Int = start): EditText {
        val editText = EditText(RuntimeEnvironment.getApplication())
        editText.setText(text)
        editText.setSelection(start, end)
        val info = EditorInfo()
        val connection = editText.onCreateInputConnection(info)
        // Reflection reaches the framework's doStartInput; the false argument marks a fresh start,
        // not a restart. Each call replaces the connection, so later keys go to the newest
        // EditText.
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            ClassParameter.from(android.view.inputmethod.InputConnection::class.java, connection),
            ClassParameter.from(EditorInfo::class.java, info),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        return editText
    }

    /**
     * The code is also the only entry of keyCodes.
     */
    private fun key(code: Int) = service.onKey(code, intArrayOf(code))

    @Test
    fun declaredAsInputMethodWhoseViewIsTheKeyboardWithDeleteAndCursorKeys() {
        val app = RuntimeEnvironment.getApplication()
        // single() fails unless exactly one service handles the InputMethod action.
        val declared = app.packageManager.queryIntentServices(
            Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(MathInputMethodService::class.java.name, declared.name)
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, declared.permission)
        assertEquals(R.xml.method, declared.metaData.getInt("android.view.im"))
        val view = service.onCreateInputView() as KeyboardView
        // The keys in order: 5554 and 5555 (moving the cursor left and right in the cursor test),
        // then delete.
        assertEquals(listOf(5554, 5555, Keyboard.KEYCODE_DELETE), view.keyboard.keys.map { it.codes[0] })
    }

    @Test
    fun deleteRemovesTheCharacterBeforeTheCursorOrTheSelection() {
        val editText = editText("3x+1", 2)
        // Cursor after "3x": delete removes the x, giving "3+1" with the cursor at 1.
        key(Keyboard.KEYCODE_DELETE)
        assertEquals("3+1", editText.text.toString())
        assertEquals(1, editText.selectionStart)

        val selected = editText("3x+1", 1, 3)
        // Selection 1..3 covers "x+", removed whole to leave "31".
        key(Keyboard.KEYCODE_DELETE)
        assertEquals("31", selected.text.toString())
    }

    @Test
    fun cursorKeysMoveOnePlaceAndStopAtTheEnds() {
        val editText = editText("ab", 1)
        key(5554)
        assertEquals(0, editText.selectionStart)
        // At 0 a left move stays at 0.
        key(5554)
        assertEquals(0, editText.selectionStart)
        key(5555)
        key(5555)
        assertEquals(2, editText.selectionStart)
        // At the end (2) a right move leaves the cursor at 2.
        key(5555)
        assertEquals(2, editText.selectionEnd)
    }

    @Test
    fun keysWithoutAnInputConnectionDoNothing() {
        // No EditText was connected; the test passes as long as neither key throws.
        key(Keyboard.KEYCODE_DELETE)
        key(5555)
    }
}
