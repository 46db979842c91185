package app.settings

import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Keeps the fragment so that showing the ad can clear its stored reference. Dismissal and show
 * failure only write to the log.
 */
class InterstitialCallback(private val fragment: BrightnessSettingsFragment) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        super.onAdDismissedFullScreenContent()
        Log.d("MyInterstitial", "The ad was dismissed.")
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when fullscreen content failed to show.
        Log.d("MyInterstitial", "The ad failed to show.")
    }


    override fun onAdShowedFullScreenContent() {
        // Called when the ad is showed.
        // Clear the reference so the same ad is not shown a second time.
        this.fragment.setInterstitialAd(null)
        Log.d("MyInterstitial", "The ad was shown.")
    }



}
