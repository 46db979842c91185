/*
 * Robolectric tests for PrefActivityK and its BrightnessSettingsFragment. For most tests the
 * activity is built from the intent the main screen's menu button starts. The consent tests build
 * it directly so that opening it triggers the consent check. Preferences are clicked through the
 * fragment and the main looper is idled after each click. The tests then check window brightness,
 * started intents, dialogs, the fragment's interstitial ad reference and the UMP consent status.
 * On both back paths the interstitial reference ends up null and the activity finishes.
 */
package com.eldetra.apps.linternapantalla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.settings.BrightnessSettingsFragment;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.UserMessagingPlatform;

/** The settings screen, opened as MainFragment's menu button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context, used for preferences, the package name in store links and the UMP
     * consent information.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Lets the sound players of the main screen built by open() get a 100 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private ActivityController<PrefActivityK> open() {
        // A real menu tap supplies the intent, so the settings screen gets whatever extras the
        // main screen sends.
        MainActivityK main = Robolectric.buildActivity(MainActivityK.class).setup().get();
        main.findViewById(R.id.btMenu).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PrefActivityK.class, settings).setup();
    }

    private static BrightnessSettingsFragment fragment(PrefActivityK activity) {
        // The fragment is placed in the activity's content view, not in a container of its own.
        return (BrightnessSettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(BrightnessSettingsFragment fragment, String key) {
        // Clicking the preference toggles two-state items and runs their listeners; idling then
        // runs any posted work such as dialogs or started activities.
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int consentStatus() {
        return UserMessagingPlatform.getConsentInformation(context).getConsentStatus();
    }

    @Test
    public void toolbarBackShowsTheInterstitialAndLeaves() {
        PrefActivityK activity = open().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        assertNotNull(fragment.findPreference("cbEApagado"));
        // The fragment's root view holds the app bar first, and the app bar holds the toolbar
        // first.
        ViewGroup appBar = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
        Toolbar toolbar = (Toolbar) appBar.getChildAt(0);
        // An interstitial ad is loaded when the screen opens.
        assertNotNull(fragment.getInterstitialAd());

        // The toolbar's navigation button is an ImageButton child, so clicking each ImageButton
        // child acts as a toolbar back tap.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Leaving clears the ad reference once it has been shown, and the activity finishes.
        assertNull(fragment.getInterstitialAd());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBackShowsTheInterstitialAndLeaves() {
        PrefActivityK activity = open().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(fragment.getInterstitialAd());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brightnessSwitchesApplyOrRestoreTheLevel() {
        // A saved level of 0.4 is applied to the window when the screen opens.
        prefs.edit().putFloat("fNivelBrillo", 0.4f).commit();
        PrefActivityK activity = open().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        TwoStatePreference full = fragment.findPreference("cbFullBrightnessControl");
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0);

        // Turning the brightness bar off also unchecks and saves full control, and resets the
        // window to -1, the value that defers to the system brightness.
        click(fragment, "cbBrillo");
        assertFalse(full.isChecked());
        assertFalse(prefs.getBoolean("cbFullBrightnessControl", true));
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);

        // Turning full control back on reapplies the saved 0.4; re-enabling the bar then leaves
        // full control checked.
        click(fragment, "cbFullBrightnessControl");
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0);
        click(fragment, "cbBrillo");
        assertTrue(full.isChecked());
    }

    @Test
    public void shareRateAboutAndMoreAppsDoTheirActions() {
        PrefActivityK activity = open().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        // Store page link built from the application's package name; the share text and the rate
        // intent both use it.
        String store = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

        click(fragment, "compartir");
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(store));

        click(fragment, "calificar");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        click(fragment, "masApps");
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/search?q=pub:Eldetra", more.getDataString());

        // The about dialog's message is the about_version string formatted with the version name
        // the test expects.
        click(fragment, "acerca");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(context.getString(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void consentFormIsShownThenItsItemAppearsAndItsDialogResetsConsent() {
        // Consent starts UNKNOWN; opening the settings screen directly requests it and ends
        // OBTAINED, which adds the eu_consent item to categoria_otros.
        assertEquals(ConsentStatus.UNKNOWN, consentStatus());
        PrefActivityK activity = Robolectric.buildActivity(PrefActivityK.class).setup().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        assertEquals(ConsentStatus.OBTAINED, consentStatus());
        PreferenceGroup others = fragment.findPreference("categoria_otros");
        assertNotNull(others.findPreference("eu_consent"));

        click(fragment, "eu_consent");
        // The consent dialog cannot be cancelled; its negative button keeps the consent as it is.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.OBTAINED, consentStatus());

        click(fragment, "eu_consent");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button resets consent to UNKNOWN.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.UNKNOWN, consentStatus());
    }

    @Test
    public void withoutNetworkNoConsentIsRequested() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active default network, no consent is requested: the status stays UNKNOWN, the
        // consent item is absent and no interstitial is loaded.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        PrefActivityK activity = Robolectric.buildActivity(PrefActivityK.class).setup().get();
        BrightnessSettingsFragment fragment = fragment(activity);
        assertEquals(ConsentStatus.UNKNOWN, consentStatus());
        assertNull(((PreferenceGroup) fragment.findPreference("categoria_otros")).findPreference("eu_consent"));
        assertNull(fragment.getInterstitialAd());
        // Without an ad to show, back finishes the activity directly.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
