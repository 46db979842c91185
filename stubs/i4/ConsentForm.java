// Stand-in for the consent SDK's consent form, which no registry here serves: showing it records
// consent (status 3) and reports the form dismissed. Nothing is drawn.
package i4;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(e_2 formError);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        consentInformation.setConsentStatus(3);
        onDismissed.onConsentFormDismissed(null);
    }
}
