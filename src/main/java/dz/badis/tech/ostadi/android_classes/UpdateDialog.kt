package dz.badis.tech.ostadi.android_classes

import android.app.AlertDialog
import android.content.Context
import android.view.Menu

class UpdateDialog(context: Context): AlertDialog(context){


    /**
     * Set by the caller; while true, onPanelClosed no longer reaches the AlertDialog
     * implementation.
     */
    var positiveClicked = false

    override fun onPanelClosed(featureId: Int, menu: Menu?) {


        // Panel closing is skipped once the positive button was clicked
        if (!positiveClicked){
            super.onPanelClosed(featureId, menu)
        }

    }
}
