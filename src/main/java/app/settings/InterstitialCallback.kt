package app.settings

import android.util.Log
import n1.a_2
import n1.l_2

/**
 * Keeps the fragment so that showing the ad can clear its stored reference. Dismissal and show
 * failure only write to the log.
 */
class InterstitialCallback(private val fragment: BrightnessSettingsFragment) : l_2() {
    override fun b() {
        // Called when fullscreen content is dismissed.
        super.b()
        Log.d("MyInterstitial", "The ad was dismissed.")
    }

    override fun c(adError: a_2) {
        // Called when fullscreen content failed to show.
        Log.d("MyInterstitial", "The ad failed to show.")
    }


    override fun e() {
        // Called when the ad is showed.
        // Clear the reference so the same ad is not shown a second time.
        this.fragment.setInterstitialAd(null)
        Log.d("MyInterstitial", "The ad was shown.")
    }



}
