/*
 * Hosts the main screen. On first creation it adds MainFragment, sends volume keys to the music
 * stream, and installs a back handler that opens ExitDialog. It also runs a consent check before
 * any banner ad is shown. requestConsentInfo either calls initAds directly or goes through
 * loadConsentForm, which may show the form and load it again. initAds then posts loadBanner, and
 * the boolean passed down the chain selects personalized or non-personalized ad requests.
 */
package com.eldetra.apps.linternapantalla;

import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.ExitDialog;
import app.settings.MainFragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import kotlin.Unit;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class MainActivityK extends AppCompatActivity {
    private FrameLayout adViewContainer;
    /**
     * A new AdView is created on each loadBanner call, and the container is cleared first so only
     * one banner stays attached.
     */
    private AdView adView;
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;
    /**
     * Kept in a field so the back lambda can disable its own callback.
     */
    private OnBackPressedCallback backPressedCallback;

    /**
     * Consent callbacks pass true on their failure paths (non-personalized) and false when consent
     * is not required or has been obtained.
     */
    private void initAds(boolean limitDataUsage) {
        MobileAds.initialize(this);

        // Posting queues loadBanner on the container's message queue so getAdSize can read the
        // laid-out container width. On Android R and above, a zero width falls back to the window
        // bounds.
        adViewContainer.post(() -> loadBanner(limitDataUsage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 hide the title bar and show fullscreen
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // On recreation the fragment manager restores MainFragment itself, so adding it here again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
        }


        // Must be looked up before requestConsentInfo, because its callbacks end in initAds, which
        // posts to this view.
        adViewContainer = findViewById(R.id.ad_view_container);

        setupBackCallback();
        requestConsentInfo();
    }

    private void loadBanner(boolean limitDataUsage) {
        // Create the banner view.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Add the AdView to the view hierarchy.
        adViewContainer.removeAllViews();
        adViewContainer.addView(adView);

        // Start loading the ad in the background.
        adView.setAdSize(getAdSize());
        AdRequest adRequest;
        if(limitDataUsage){
            Bundle extras = new Bundle();
            //request non-personalized ads
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }else {
            adRequest = new AdRequest.Builder().build();
        }
        adView.loadAd(adRequest);
    }

    private void requestConsentInfo(){
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        // The success callback may end without loading any banner: if consent is required and no
        // form is available, initAds is never called.
        consentInfo.requestConsentInfoUpdate(this, params, () -> {
                    if(consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED){
                        //personalized ads
                        initAds(false);
                    }else{
                        if(consentInfo.isConsentFormAvailable()){
                            loadConsentForm();
                        }
                    }
                },
                //set non-personalized ads
                error -> initAds(true));
    }

    private void loadConsentForm(){
        UserMessagingPlatform.loadConsentForm(this,
                //consent form obtained
                consentForm -> {
                    // The switch acts on the consent status read at the moment the form arrives.
                    this.consentForm = consentForm;
                    switch (consentInfo.getConsentStatus()) {
                        case ConsentInformation.ConsentStatus.UNKNOWN:
                            // An unknown status loads the form again rather than loading ads.
                            loadConsentForm();
                            break;
                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                        case ConsentInformation.ConsentStatus.OBTAINED:
                            //personalized ads
                            initAds(false);
                            break;
                        case ConsentInformation.ConsentStatus.REQUIRED:
                            // The dismissal listener loads the form again, so the switch re-checks
                            // the updated status. Once the user has consented, the status is
                            // OBTAINED and personalized ads load.
                            consentForm.show(MainActivityK.this, error -> loadConsentForm());
                            break;
                    }
                },
                //failure obtaining consent form
                error -> {
                    //non-personalized ads
                    initAds(true);
                });
    }

    /**
     * Returns an anchored adaptive banner size whose width is in density-independent pixels.
     */
    private AdSize getAdSize() {
        AdSize adSize;
        // Determine the screen width (less decorations) to use for the ad width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();

            Rect bounds = windowMetrics.getBounds();
            float adWidthPixels = adViewContainer.getWidth();

            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels == 0f) {
                adWidthPixels = bounds.width();
            }

            float density = getResources().getDisplayMetrics().density;
            // For example, 1080 pixels at density 2.75 gives (int) 392.7 = 392 dp.
            int adWidth = (int)(adWidthPixels / density);

            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } else {
            // Before Android R the width is the full display width from the Display metrics rather
            // than the container width, and the portrait size is requested in any orientation.
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int)(adWidthPixels / density);
            adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
        return adSize;
    }

    /**
     * The callback is tied to this activity's lifecycle and enabled from the start. The Kotlin
     * extension expects a function returning Unit, hence Unit.INSTANCE.
     */
    private void setupBackCallback() {
        backPressedCallback = OnBackPressedDispatcherKt.addCallback(
                getOnBackPressedDispatcher(),
                this,
                true,
                self -> {
                    //show the exit dialog
                    new ExitDialog().show(MainActivityK.this);
                    // Once the callback is disabled, the next back press skips it and reaches the
                    // dispatcher's default handling instead of opening another dialog.
                    backPressedCallback.setEnabled(false);
                    return Unit.INSTANCE;
                }
        );
    }
}
