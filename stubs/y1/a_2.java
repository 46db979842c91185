// Stand-in for the ads SDK's interstitial ad, which no registry here serves: a load answers at
// once with a new ad, and showing it reports shown, then dismissed, to its callback. Nothing is
// drawn and no network is used.
package y1;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import n1.l_2;

public class a_2 {
    private l_2 callback;

    public static void b(Context context, String adUnitId, AdRequest request, b_2 loadCallback) {
        loadCallback.b(new a_2());
    }

    public void c(l_2 callback) {
        this.callback = callback;
    }

    public void e(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.b();
        }
    }
}
