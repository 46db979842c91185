/*
 * Robolectric tests that drive MainActivityK through its buttons, brightness bar, back dispatcher
 * and activity results. They then check views, window attributes, saved preferences and the
 * intents the activity starts. setUp gives every MediaPlayer data source a media info and records
 * each player that is created, so playerOf can later find the player for a raw sound and read its
 * state. The activity's own state is read back through the default SharedPreferences, which is the
 * store it writes on pause. The static helpers resId, color and click are shared with PickersTest.
 */
package com.eldetra.apps.linternapantalla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.settings.MainFragment;

/** The current version's main screen: MainActivityK with MainFragment. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Filled by the create listener in setUp in creation order;
     * soundsPlayAndTheScreenStaysOnPerSettings clears it before building a second activity so
     * playerOf only sees that activity's players.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Default preferences of the test application, used both to seed settings before an activity
     * is built and to read what it saved after pause.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // MediaInfo(100, 0) gives each source a 100 ms duration and no preparation delay, so
        // players the activity creates can be prepared and started in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps a reference to each player as it is built, because the activity does not expose
        // its players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the resource id the ImageView's current drawable was inflated from, so icons and LEDs
     * are compared by resource rather than by bitmap.
     */
    static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Only valid for plain colour backgrounds; a background inflated from a drawable resource,
     * such as the eighth colour preset, fails this cast and must be compared through its resource
     * id instead.
     */
    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * performClick runs the listener at once; idling the main looper then runs anything it posted,
     * so the caller's assertions see the finished result.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, matching
     * a normal launch.
     */
    private MainActivityK start() {
        return Robolectric.buildActivity(MainActivityK.class).setup().get();
    }

    @Test
    public void launcherShowsMainFragmentAndBannerAfterConsent() throws Exception {
        // Starts from StartApp.launcher() rather than MainActivityK directly; the cast proves the
        // launcher path ends on MainActivityK, and the two child counts show the ad container
        // holds one view that itself has one child.
        MainActivityK activity = (MainActivityK) Robolectric.buildActivity(StartApp.launcher()).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        ViewGroup adContainer = activity.findViewById(R.id.ad_view_container);
        assertEquals(1, adContainer.getChildCount());
        assertEquals(1, ((ViewGroup) adContainer.getChildAt(0)).getChildCount());
    }

    @Test
    public void confirmingTheExitDialogFinishes() {
        MainActivityK activity = start();
        // The first back press does not finish; it shows a confirmation dialog, picked up as the
        // latest dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Only the positive button finishes the activity; the looper is idled so any posted finish
        // has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheExitDialogTakesTheDefaultPath() {
        MainActivityK activity = start();
        // Cancelling with the negative button dismisses the dialog and keeps the activity open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second back press now finishes straight away, and the latest dialog is still the same
        // instance, so no new dialog was shown.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void brightnessBarSetsTheWindowAndComesBackAfterPause() {
        ActivityController<MainActivityK> controller = Robolectric.buildActivity(MainActivityK.class).setup();
        MainActivityK activity = controller.get();
        SeekBar bar = activity.findViewById(R.id.sbBrightness);
        // The bar starts at 99, which maps to full brightness (see the 52 to 0.53 step below).
        assertEquals(99, bar.getProgress());

        // Progress p sets window brightness (p + 1) / 100: 52 gives 0.53.
        bar.setProgress(52);
        assertEquals(0.53f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        // Pausing saves the current level under fNivelBrillo.
        controller.pause();
        assertEquals(0.53f, prefs.getFloat("fNivelBrillo", 0), 0.0001f);
        // A change made while paused is discarded: resuming restores the saved 0.53 to progress
        // 52.
        bar.setProgress(10);
        controller.resume();
        assertEquals(52, bar.getProgress());
    }

    @Test
    public void brightnessIsOnlyRecordedWithoutFullControlAndHiddenWithoutTheBar() {
        // With full control off the bar no longer drives the window, but its level is still saved:
        // 29 gives (29 + 1) / 100 = 0.3.
        prefs.edit().putBoolean("cbFullBrightnessControl", false).commit();
        ActivityController<MainActivityK> controller = Robolectric.buildActivity(MainActivityK.class).setup();
        MainActivityK activity = controller.get();
        float original = activity.getWindow().getAttributes().screenBrightness;
        ((SeekBar) activity.findViewById(R.id.sbBrightness)).setProgress(29);
        assertEquals(original, activity.getWindow().getAttributes().screenBrightness, 0);
        controller.pause();
        assertEquals(0.3f, prefs.getFloat("fNivelBrillo", 0), 0.0001f);

        // Turning cbBrillo off hides the bar and its background as INVISIBLE, keeping their space,
        // and the saved 0.3 survives the next pause unchanged.
        prefs.edit().putBoolean("cbBrillo", false).commit();
        controller.resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sbBrightness).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivSeekbarBackground).getVisibility());
        assertEquals(original, activity.getWindow().getAttributes().screenBrightness, 0);
        controller.pause();
        assertEquals(0.3f, prefs.getFloat("fNivelBrillo", 0), 0.0001f);
    }

    @Test
    public void sosAndStrobeExcludeEachOtherAndAreSaved() {
        ActivityController<MainActivityK> controller = Robolectric.buildActivity(MainActivityK.class).setup();
        MainActivityK activity = controller.get();
        ImageView sos = activity.findViewById(R.id.ivSOSLed);
        ImageView strobe = activity.findViewById(R.id.ivLedStrobe);

        // SOS and strobe share one LED state: turning strobe on turns the SOS LED off, and the
        // chosen type is saved on pause as "estrobo".
        click(activity, R.id.btSOS);
        assertEquals(R.drawable.led_on, resId(sos));
        click(activity, R.id.btStrobe);
        assertEquals(R.drawable.led_on, resId(strobe));
        assertEquals(R.drawable.led_off, resId(sos));
        controller.pause();
        assertEquals("estrobo", prefs.getString("sTipoLuz", null));

        // A fresh activity restores the strobe; tapping the active mode again turns it off, so the
        // switch then sends "linterna" as the light type.
        MainActivityK again = start();
        assertEquals(R.drawable.led_on, resId(again.findViewById(R.id.ivLedStrobe)));
        click(again, R.id.btStrobe);
        assertEquals(R.drawable.led_off, resId(again.findViewById(R.id.ivLedStrobe)));
        click(again, R.id.btSwitch);
        assertEquals("linterna", shadowOf(again).getNextStartedActivity().getStringExtra("sTipoLuz"));
    }

    @Test
    public void colorButtonStepsPresetsAndWraps() {
        MainActivityK activity = start();
        View indicator = activity.findViewById(R.id.ivBacklightColor);
        // Presets cycle through nine states: white, then red on the first tap, seven more taps
        // reach preset 8, and one more wraps to white.
        assertEquals(0xffffffff, color(indicator));
        click(activity, R.id.btColor);
        assertEquals(0xffff0000, color(indicator));
        for (int i = 0; i < 7; i++) click(activity, R.id.btColor);
        // Preset 8 is a drawable resource, not a single colour, so it is compared by resource id
        // rather than with color().
        assertEquals(R.drawable.color_frec_8, shadowOf(indicator.getBackground()).getCreatedFromResId());
        click(activity, R.id.btColor);
        assertEquals(0xffffffff, color(indicator));
    }

    @Test
    public void rgbButtonShowsTheStoredColourThenOpensThePicker() {
        MainActivityK activity = start();
        View indicator = activity.findViewById(R.id.ivBacklightColor);
        // After a preset tap, the first RGB tap only switches to RGB mode: it shows the colour
        // ff0000, lights the RGB LED and starts no picker.
        click(activity, R.id.btColor);
        click(activity, R.id.btRGB);
        assertEquals(0xffff0000, color(indicator));
        assertEquals(R.drawable.led_on, resId(activity.findViewById(R.id.ivRGBColorLed)));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // A second RGB tap, while already in RGB mode, opens RGBActivityK for a result with the
        // current colour as hexValue.
        click(activity, R.id.btRGB);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RGBActivityK.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("ff0000", picker.intent.getStringExtra("hexValue"));
        // An OK result from the picker is applied to the indicator and saved as hexValue.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("hexValue", "00ff80"));
        assertEquals(0xff00ff80, color(indicator));
        assertEquals("00ff80", prefs.getString("hexValue", null));

        // Back to presets: the first tap shows the current preset (1) without stepping.
        click(activity, R.id.btColor);
        assertEquals(0xffff0000, color(indicator));
        // Leaving RGB mode turns its LED off again.
        assertEquals(R.drawable.led_off, resId(activity.findViewById(R.id.ivRGBColorLed)));
    }

    @Test
    public void sleepButtonArmsTheTimerAndATapWhileArmedClearsIt() {
        MainActivityK activity = start();
        ImageView sleep = activity.findViewById(R.id.btSleep);
        // The sleep button opens SleepActivityK for a result while no timer is armed.
        click(activity, R.id.btSleep);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SleepActivityK.class.getName(), picker.intent.getComponent().getClassName());

        // A result of 0 minutes leaves the idle icon; 15 minutes switches to the armed icon.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("sleepTime", 0));
        assertEquals(R.drawable.custom_bt_sleep, resId(sleep));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("sleepTime", 15));
        assertEquals(R.drawable.custom_bt_sleep_on, resId(sleep));

        // Tapping while armed clears the timer and does not open the picker again.
        click(activity, R.id.btSleep);
        assertEquals(R.drawable.custom_bt_sleep, resId(sleep));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void switchOpensLightsWithTheChosenSettings() {
        MainActivityK activity = start();
        // SOS plus one colour tap (preset 1), then the switch starts Lights with these settings as
        // extras.
        click(activity, R.id.btSOS);
        click(activity, R.id.btColor);
        click(activity, R.id.btSwitch);
        Intent lights = shadowOf(activity).getNextStartedActivity();
        assertEquals(Lights.class.getName(), lights.getComponent().getClassName());
        assertEquals("sos", lights.getStringExtra("sTipoLuz"));
        assertEquals("preset", lights.getStringExtra("sModoColor"));
        assertEquals(1, lights.getIntExtra("nColorPreset", -1));
        // The bar starts at 99, so fBrillo is (99 + 1) / 100 = 1.0; sound defaults to on and no
        // timer gives sleepTime 0.
        assertEquals(1.0f, lights.getFloatExtra("fBrillo", 0), 0);
        assertTrue(lights.getBooleanExtra("sonido", false));
        assertEquals(0, lights.getIntExtra("sleepTime", -1));
        assertTrue(lights.hasExtra("positionY"));

        // In RGB mode the colour is sent as separate channels from ff0000 (valorR 255, valorB 0)
        // and nColorPreset is left out.
        click(activity, R.id.btRGB);
        click(activity, R.id.btSwitch);
        lights = shadowOf(activity).getNextStartedActivity();
        assertEquals(255, lights.getIntExtra("valorR", -1));
        assertEquals(0, lights.getIntExtra("valorB", -1));
        assertFalse(lights.hasExtra("nColorPreset"));
    }

    @Test
    public void withATimerTheSwitchWaitsForLightsToReportTheEnd() {
        MainActivityK activity = start();
        click(activity, R.id.btSleep);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Arms a 30 minute timer through the picker result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("sleepTime", 30));

        // With a timer armed the switch starts Lights for a result so it can hear when the timer
        // ends.
        click(activity, R.id.btSwitch);
        ShadowActivity.IntentForResult lights = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(30, lights.intent.getIntExtra("sleepTime", -1));
        // A sleepTaskCompleted result disarms the timer and restores the idle icon.
        shadowOf(activity).receiveResult(lights.intent, Activity.RESULT_OK, new Intent().putExtra("sleepTaskCompleted", true));
        assertEquals(R.drawable.custom_bt_sleep, resId(activity.findViewById(R.id.btSleep)));

        click(activity, R.id.btSwitch);
        lights = shadowOf(activity).getNextStartedActivityForResult();
        // Request code -1 is what a plain startActivity records, so without a timer Lights is
        // started without waiting for a result and gets sleepTime 0.
        assertEquals(-1, lights.requestCode);
        assertEquals(0, lights.intent.getIntExtra("sleepTime", -1));
    }

    @Test
    public void soundsPlayAndTheScreenStaysOnPerSettings() {
        MainActivityK activity = start();
        // By default the window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(activity, R.id.btColor);
        click(activity, R.id.btSwitch);
        // With sounds on, a colour tap plays the click sound and the switch plays its own sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, playerOf(R.raw.click).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerOf(R.raw.apagador).getState());

        players.clear();
        // With sound and cbEApagado both off, the keep-screen-on flag is absent, and the click
        // player is only prepared, never started.
        prefs.edit().putBoolean("cbSonido", false).putBoolean("cbEApagado", false).commit();
        activity = start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        click(activity, R.id.btColor);
        assertEquals(ShadowMediaPlayer.State.PREPARED, playerOf(R.raw.click).getState());
    }

    /**
     * Returns the first recorded player whose source is the given raw resource, or fails the test
     * if none was created.
     */
    private ShadowMediaPlayer playerOf(int rawId) {
        for (MediaPlayer player : players) {
            if (shadowOf(player).getSourceResId() == rawId) return shadowOf(player);
        }
        throw new AssertionError("no player for " + rawId);
    }
}
