/*
 * Opens a popup of options anchored on the tapped view and routes each item to a MainActivity
 * action. The language item opens a second popup; the choice is stored under the Paper key
 * "language", which MainActivity.onCreate reads on the next launch, and updateLesson relabels the
 * screen and reloads the lessons right away. Icons are forced on through reflection before the
 * menu is shown; if that fails, the error is printed and the menu still appears without icons.
 */
package dz.badis.tech.ostadi

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import io.paperdb.Paper

class OptionMenuListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val popupMenu = PopupMenu(activity, v)
        // The listener returns true for every item, including ones not matched by the when.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.exitMenu ->
                    activity.finish()
                R.id.languageBtnMenu -> {
                    val popupMenuLang = PopupMenu(activity, v)
                    popupMenuLang.setOnMenuItemClickListener { menuItemLang ->
                        when (menuItemLang.itemId) {
                            // In the language menu, the item with id nameMenu picks Arabic and
                            // every other item picks English.
                            R.id.nameMenu -> {
                                activity.lang = "ar"
                                // Storing the choice before updateLesson keeps it for the next
                                // launch.
                                Paper.book().write("language", activity.lang)
                                activity.updateLesson("ar")
                            }
                            else -> {
                                activity.lang = "en"
                                Paper.book().write("language", activity.lang)
                                activity.updateLesson("en")
                            }
                        }
                        true
                    }
                    val inflater1 = popupMenuLang.menuInflater
                    inflater1.inflate(R.menu.language_menu, popupMenuLang.menu)
                    popupMenuLang.show()
                }
                R.id.addTeacherMenu ->
                    activity.getMyQrCode(true)
                R.id.nameMenu -> MainActivity.editName(activity)
                R.id.privacyMenu -> activity.goPrivacy()
                R.id.reportMenu -> activity.goReport()
                R.id.aboutAppMenu -> activity.aboutApp()
                R.id.aboutDevloperMenu -> activity.aboutUs()
            }
            true
        }
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.option_menu, popupMenu.menu)
        // Reads the private field mPopup and calls its setForceShowIcon(boolean). Any exception is
        // only printed, and finally still shows the menu.
        try {
            // Force the popup to show item icons through the hidden helper
            val fMenuHelper = PopupMenu::class.java.getDeclaredField("mPopup")
            fMenuHelper.isAccessible = true
            val menuHelper = fMenuHelper.get(popupMenu)
            // javaPrimitiveType gives the primitive boolean type, so the lookup matches a boolean
            // parameter rather than Boolean.
            val argTypes = arrayOf(Boolean::class.javaPrimitiveType)
            menuHelper.javaClass.getDeclaredMethod("setForceShowIcon", *argTypes).invoke(menuHelper, true)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            popupMenu.show()
        }
    }
}
