package app.settings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.eldetra.apps.linternapantalla.R

/** Asks before leaving: the confirm button finishes the activity, the other one only closes. */
class ExitDialog {

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setPositiveButton(R.string.exit_confirm) { _, _ -> activity.finish() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
