// Stand-in for the consent SDK's consent information, which no registry here serves. Status codes:
// 0 unknown, 1 not required, 2 required, 3 obtained. An update request turns an unknown status
// into required; a form is always available. The status is kept in the app's preferences, so a new
// instance for the same context sees it. No network is used.
package i4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String STATUS = "consent_status";

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(e_2 error);
    }

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return store.getInt(STATUS, 0);
    }

    void setConsentStatus(int status) {
        store.edit().putInt(STATUS, status).apply();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (getConsentStatus() == 0) {
            setConsentStatus(2);
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** Whether a consent form is available. */
    public boolean c() {
        return true;
    }

    public void reset() {
        setConsentStatus(0);
    }
}
