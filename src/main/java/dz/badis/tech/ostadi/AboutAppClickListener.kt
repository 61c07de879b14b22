/*
 * A dialog button listener that takes no action on any click.
 */
package dz.badis.tech.ostadi

import android.content.DialogInterface

internal object AboutAppClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        return
    }
}
