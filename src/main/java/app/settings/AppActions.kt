package app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.eldetra.apps.linternapantalla.R

/**
 * The settings' and the menu's actions on the app itself: share its store link, open its store
 * page, show its name and version, and search the store for the publisher's other apps.
 */
class AppActions {

    fun share(context: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, storeUrl(context)))
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share_chooser)))
    }

    fun rate(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(context))))
    }

    fun showAbout(context: Context) {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(context.getString(R.string.about_version, version))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    fun showMoreApps(context: Context) {
        val url = context.getString(R.string.store_publisher_url, context.getString(R.string.publisher))
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun storeUrl(context: Context) = context.getString(R.string.store_app_url, context.packageName)
}
