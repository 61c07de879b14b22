package dz.badis.tech.ostadi

import android.content.Intent
import android.view.View
import android.widget.ToggleButton
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private fun launch(): MainMenu {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("dz.badis.tech.ostadi", MainMenu::class.java.name)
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
        assertTrue(menu.findViewById<ToggleButton>(R.id.toggleButton).isChecked)
    }
}
