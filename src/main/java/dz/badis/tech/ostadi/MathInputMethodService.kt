/*
 * A system input method whose view is a KeyboardView holding the unknown_pad keys, with the
 * service itself as its action listener. onKey reads the cursor from the current connection's
 * extracted text and handles three codes: delete, and the two cursor moves labelled below. Every
 * other key code, onText, presses, releases and swipes do nothing here, and any key is ignored
 * when there is no connection or no extracted text.
 */
package dz.badis.tech.ostadi

import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.ExtractedTextRequest

class MathInputMethodService : InputMethodService(), KeyboardView.OnKeyboardActionListener {
    override fun onCreateInputView(): View {
        val kv =
            layoutInflater.inflate(R.layout.math_keyboard, null) as KeyboardView
        val keyboard = Keyboard(this, R.xml.unknown_pad)
        kv.keyboard = keyboard
        kv.setOnKeyboardActionListener(this)
        return kv
    }

    override fun onPress(primaryCode: Int) {}
    override fun onRelease(primaryCode: Int) {}
    override fun onKey(primaryCode: Int, keyCodes: IntArray) {
        val ic = currentInputConnection
        val extractedTextRequest= ExtractedTextRequest()
      // Returns early when there is no connection or the editor supplies no extracted text, so
      // delete needs that text as well.
      val editor= ic?.getExtractedText(extractedTextRequest, 0) ?: return
      val start=editor.selectionStart
      val end=editor.selectionEnd
        val total=editor.text
        if (ic != null) {
            when (primaryCode) {
                Keyboard.KEYCODE_DELETE -> {
                    val selectedText = ic.getSelectedText(0)
                    // With no selection, one character before the cursor is removed; otherwise the
                    // selection is replaced by nothing.
                    if (TextUtils.isEmpty(selectedText)) {
                        ic.deleteSurroundingText(1, 0)
                    } else {
                        ic.commitText("", 1)
                    }
                }
                // move the cursor one position left
                5554 -> {
                  // Skipped at position 0. The move starts from start, so a selection collapses
                  // one place before its start; for example, start 3 puts the cursor at 2.
                  if(start>0){
                      ic.setSelection(start-1,start-1)
                  }
                }
                // move the cursor one position right
                5555 -> {
                    // Skipped at the end of the text; the move starts from end, so an existing
                    // selection collapses past its end.
                    if(end<total.length){
                        ic.setSelection(end+1,end+1)
                    }
                }
                else ->{}
            }
        }
    }

    override fun onText(text: CharSequence) {}
    override fun swipeLeft() {}
    override fun swipeRight() {}
    override fun swipeDown() {}
    override fun swipeUp() {}
}
