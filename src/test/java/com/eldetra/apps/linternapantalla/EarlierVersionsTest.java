/*
 * Robolectric tests that start the older screens with explicit intents: MainActivity with
 * FragmentVista, Luces, RGBActivity, RGBActivity_v21 and SleepActivity. The tests tap their views,
 * then check drawables, started intents, returned results, window brightness and the values left
 * in default shared preferences. The timing helpers advance, runs and background come from
 * LightsTest, and the picker and drawable helpers come from PickersTest and MainScreenTest. Tests
 * on Luces pause the Choreographer first, so frames and handler posts move only when advance or
 * runs moves the clock.
 */
package com.eldetra.apps.linternapantalla;

import static com.eldetra.apps.linternapantalla.LightsTest.advance;
import static com.eldetra.apps.linternapantalla.LightsTest.background;
import static com.eldetra.apps.linternapantalla.LightsTest.runs;
import static com.eldetra.apps.linternapantalla.MainScreenTest.resId;
import static com.eldetra.apps.linternapantalla.PickersTest.drag;
import static com.eldetra.apps.linternapantalla.PickersTest.progress;
import static com.eldetra.apps.linternapantalla.PickersTest.text;
import static com.eldetra.apps.linternapantalla.PickersTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens of earlier versions, each started with an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class EarlierVersionsTest {
    /**
     * Default shared preferences of the test application. Tests seed settings here before a screen
     * starts and read back what a screen saved when it stopped.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Gives every media source a 100 ms duration and no preparation delay. Without this, a
        // sound player created by a screen has no media info to prepare with under
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Explicit intent for a screen class, with no extras.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    // MainActivity with FragmentVista

    @Test
    public void mainActivityShowsFragmentVistaAndTheBanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frVista) instanceof FragmentVista);
        // The banner container is expected to hold exactly one child after setup.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void fragmentVistaButtonsWorkThroughSetFuncion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView indicator = activity.findViewById(R.id.ivIndicador);
        activity.findViewById(R.id.btColor).performClick();
        // One colour tap moves the indicator from white to red.
        assertEquals(R.drawable.ind_luz_rojo, resId(indicator));
        // Seven more taps reach the rainbow indicator, and one more wraps back to white. That
        // makes nine states in the cycle, with white first and rainbow last.
        for (int i = 0; i < 7; i++) activity.findViewById(R.id.btColor).performClick();
        assertEquals(R.drawable.ind_luz_arcoiris, resId(indicator));
        activity.findViewById(R.id.btColor).performClick();
        assertEquals(R.drawable.ind_luz_blanco, resId(indicator));

        ImageView sos = activity.findViewById(R.id.ivLedSOS);
        ImageView strobe = activity.findViewById(R.id.ivLedEstrobo);
        // SOS and strobe exclude each other. Choosing strobe turns the SOS LED off, and tapping
        // strobe again turns strobe off too.
        activity.findViewById(R.id.btSOS).performClick();
        assertEquals(R.drawable.led_on, resId(sos));
        activity.findViewById(R.id.btEstrobo).performClick();
        assertEquals(R.drawable.led_off, resId(sos));
        assertEquals(R.drawable.led_on, resId(strobe));
        activity.findViewById(R.id.btEstrobo).performClick();
        assertEquals(R.drawable.led_off, resId(strobe));

        // The options menu opens as a panel window of its own, listing the menu's items.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Counts the view roots before the menu opens, so the panel shows up as exactly one new
        // root.
        int before = windows.getViewRootNames().length;
        activity.findViewById(R.id.btMenu).performClick();
        ShadowLooper.idleMainLooper();
        String[] roots = windows.getViewRootNames();
        assertEquals(before + 1, roots.length);
        ArrayList<View> found = new ArrayList<>();
        // The newest root is taken to be the menu panel. Its settings entry must appear once.
        windows.getRootView(roots[roots.length - 1]).findViewsWithText(found,
                activity.getString(R.string.menu_settings), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void switchOpensLucesWithTheChosenSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btSOS).performClick();
        activity.findViewById(R.id.btColor).performClick();
        ((SeekBar) activity.findViewById(R.id.sbBrillo)).setProgress(20);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        activity.findViewById(R.id.btInterruptor).performClick();
        // The extras carry the chosen type "sos" and colour index 1 (one tap from white gives
        // red). They also carry the same 0.7 brightness, and sound is on because no preference
        // turned it off.
        Intent luces = shadowOf(activity).getNextStartedActivity();
        assertEquals(Luces.class.getName(), luces.getComponent().getClassName());
        assertEquals("sos", luces.getStringExtra("sTipoLuz"));
        assertEquals(1, luces.getIntExtra("nColor", -1));
        assertEquals(0.7f, luces.getFloatExtra("fBrillo", 0), 0.0001f);
        assertTrue(luces.getBooleanExtra("sonido", false));
    }

    @Test
    public void optionsMenuOpensSettingsAndTheAppActions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each getNextStartedActivity call consumes the oldest intent not yet read. So after each
        // click, the check sees the intent that click started.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PrefActivityK.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.compartir);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.calificar);
        // The rate action opens the store details page for this package.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("details?id=" + activity.getPackageName()));
        shadowOf(activity).clickMenuItem(R.id.masApps);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("search?q=pub:"));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wakeLockFollowsTheSettingAndColourAndTypeAreKept() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With default settings, a wake lock is held once the screen is set up.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.get().findViewById(R.id.btColor).performClick();
        controller.get().findViewById(R.id.btEstrobo).performClick();
        // Stopping releases the lock and saves the colour index and light type chosen before it.
        controller.pause().stop();
        assertFalse(lock.isHeld());
        assertEquals(1, prefs.getInt("nColor", -1));
        assertEquals("estrobo", prefs.getString("sTipoLuz", null));

        // commit writes synchronously, so the next activity reads the setting turned off.
        prefs.edit().putBoolean("cbEApagado", false).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the setting off, the latest wake lock seen is not held. The new screen also
        // restores red and the strobe LED from the saved values.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(R.drawable.ind_luz_rojo, resId(again.findViewById(R.id.ivIndicador)));
        assertEquals(R.drawable.led_on, resId(again.findViewById(R.id.ivLedEstrobo)));
    }

    // Luces

    private static Intent luces(String type, int color) {
        // Luces intent with light type and colour index, brightness 0 and sound off.
        return intent(Luces.class).putExtra("sTipoLuz", type).putExtra("nColor", color)
                .putExtra("fBrillo", 0f).putExtra("sonido", false);
    }

    private static Luces startLuces(Intent intent) {
        // Pausing the Choreographer keeps frames tied to the clock that advance moves.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(Luces.class, intent).setup().get();
    }

    @Test
    public void lucesShowsASteadyColourOrRandomOnes() {
        Luces activity = startLuces(luces("linterna", 5));
        // Colour index 5 shows cyan, and the window is at full brightness even though the intent
        // passed brightness 0.
        assertEquals(0xff00ffff, background(activity, R.id.rlLuces));
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);

        ActivityController<Luces> controller = Robolectric.buildActivity(Luces.class, luces("linterna", 8)).setup();
        activity = controller.get();
        // Colour index 8 is expected to show only these seven colours, changing as time passes.
        // Each one-second step is checked against the list.
        List<Integer> colours = Arrays.asList(0xffff0000, Color.rgb(255, 102, 0), 0xffffff00, 0xff00ff00,
                0xff00ffff, 0xff0000ff, 0xffff00ff);
        for (int i = 0; i < 5; i++) {
            advance(1000);
            assertTrue(colours.contains(background(activity, R.id.rlLuces)));
        }
        // Leaving the screen stops the colour changes: the black set here stays.
        controller.pause().stop().destroy();
        // Once destroyed, nothing repaints the background, so the black set by hand is still there
        // 3 seconds later.
        activity.findViewById(R.id.rlLuces).setBackgroundColor(Color.BLACK);
        advance(3000);
        assertEquals(Color.BLACK, background(activity, R.id.rlLuces));
    }

    @Test
    public void lucesStrobeUsesItsBarsAndKeepsThem() {
        // Saved bar positions: the expected labels pair 40 with 600 ms on and 80 with 200 ms off.
        prefs.edit().putInt("nFrecuenciaOn", 40).putInt("nFrecuenciaOff", 80).commit();
        ShadowChoreographer.setPaused(true);
        ActivityController<Luces> controller = Robolectric.buildActivity(Luces.class, luces("estrobo", 1)).setup();
        Luces activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sbEstroboOn).getVisibility());
        assertEquals("ON:  600 ms", text(activity, R.id.tvVelocidadOn));
        assertEquals("OFF:  200 ms", text(activity, R.id.tvVelocidadOff));
        advance(300);
        // After 300 ms, the red flashes alternate 600 ms lit and 200 ms dark.
        assertEquals(Arrays.asList(600L, 200L, 600L, 200L), runs(activity, R.id.rlLuces, 1700, 0xffff0000));

        // A dialog over the screen pauses it without stopping it; the flashes go on after it.
        controller.pause().resume();
        // runs counts from where sampling starts, so the first lit stretch after the resume can be
        // shorter than a full flash; it is expected to be 500 ms here.
        assertEquals(Arrays.asList(500L, 200L), runs(activity, R.id.rlLuces, 1200, 0xffff0000));

        ((SeekBar) activity.findViewById(R.id.sbEstroboOff)).setProgress(50);
        // Stopping saves the on value, unchanged at 40, and the new off value of 50.
        controller.pause().stop();
        assertEquals(40, prefs.getInt("nFrecuenciaOn", -1));
        assertEquals(50, prefs.getInt("nFrecuenciaOff", -1));
    }

    @Test
    public void lucesSosFlashesTheSosPattern() {
        Luces activity = startLuces(luces("sos", 0));
        advance(300);
        // Three 200 ms flashes, three 700 ms flashes and three 200 ms flashes, each separated by
        // 300 ms dark. Then a 700 ms dark pause comes before the next round starts with 200 ms.
        List<Long> expected = Arrays.asList(200L, 300L, 200L, 300L, 200L, 300L, 700L, 300L, 700L, 300L,
                700L, 300L, 200L, 300L, 200L, 300L, 200L, 700L, 200L);
        // Seven seconds yields more stretches than the pattern, so only the first nineteen are
        // compared.
        assertEquals(expected, runs(activity, R.id.rlLuces, 7000, 0xffffffff).subList(0, expected.size()));
    }

    @Test
    public void lucesControlsFadeOnTouchAndTheOffButtonFinishes() {
        Luces activity = startLuces(luces("estrobo", 2));
        View off = activity.findViewById(R.id.btOff);
        advance(500);
        // Half a second after start, the controls have faded and the off button is invisible.
        assertEquals(View.INVISIBLE, off.getVisibility());
        View background = activity.findViewById(R.id.rlLuces);
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        advance(500);
        // While a finger is down, both the off button and the seekbar group are shown.
        assertEquals(View.VISIBLE, off.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSeekbars).getVisibility());
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        advance(500);
        // After release, the off button is only made invisible, but the seekbar group is set GONE.
        assertEquals(View.INVISIBLE, off.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlSeekbars).getVisibility());

        off.performClick();
        assertTrue(activity.isFinishing());
    }

    // RGBActivity (screen_rgb)

    static ActivityController<RGBActivity> rgbPickerController(String hex) {
        // Starts RGBActivity with the given colour in the "hexValue" extra. It is package-level so
        // other tests can reuse it.
        return Robolectric.buildActivity(RGBActivity.class, intent(RGBActivity.class).putExtra("hexValue", hex)).setup();
    }

    static RGBActivity rgbPicker(String hex) {
        return rgbPickerController(hex).get();
    }

    @Test
    public void rgbActivityEditsTheColourInBothModes() {
        RGBActivity activity = rgbPicker("ff8000");
        // The RGB layout is hidden, so the picker opens in HSL mode. There, "ff8000" puts the hue
        // bar at 30.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRgb).getVisibility());
        assertEquals(30, progress(activity, R.id.seekbarHue));
        // Hue 120, at the current saturation and lightness, gives pure green.
        drag(activity, R.id.seekbarHue, 120);
        assertEquals("00ff00", text(activity, R.id.etHex));

        activity.findViewById(R.id.rbtn_rgb).performClick();
        ShadowLooper.idleMainLooper();
        // The chosen mode is saved as "rgb" under "radioSelected".
        assertEquals("rgb", prefs.getString("radioSelected", null));
        assertEquals(255, progress(activity, R.id.seekbarGreen));
        // A typed 300 is clamped to 255. Red 255 with green 255 gives "ffff00".
        type(activity, R.id.etRed, "300");
        assertEquals("255", text(activity, R.id.etRed));
        assertEquals("ffff00", text(activity, R.id.etHex));

        EditText hex = activity.findViewById(R.id.etHex);
        hex.requestFocus();
        // While the field has focus, "x8" is filtered to "08", which already drives the red bar to
        // 8. On losing focus the value is completed to six digits.
        hex.setText("x8");
        assertEquals("08", hex.getText().toString());
        assertEquals(8, progress(activity, R.id.seekbarRed));
        hex.clearFocus();
        assertEquals("080000", hex.getText().toString());
    }

    @Test
    public void rgbActivityAnswersAndKeepsFavourites() {
        RGBActivity activity = rgbPicker("abcdef");
        // OK returns the colour as "hexValue" and records one favourite in use.
        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abcdef", shadowOf(activity).getResultIntent().getStringExtra("hexValue"));
        assertEquals(1, prefs.getInt("favColorsUsed", 0));

        activity = rgbPicker("000000");
        // With only one favourite stored, the second slot is disabled. The first slot loads the
        // saved colour.
        assertFalse(activity.findViewById(R.id.ivColorFav2).isEnabled());
        activity.findViewById(R.id.ivColorFav1).performClick();
        assertEquals("abcdef", text(activity, R.id.etHex));
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    // RGBActivity_v21

    @Test
    public void rgbActivityV21KeepsBarsFieldsAndHexInStep() {
        // This version takes and returns separate channel extras: 16, 32 and 48 show as hex
        // "102030".
        Intent start = intent(RGBActivity_v21.class).putExtra("valorR", 16).putExtra("valorG", 32).putExtra("valorB", 48);
        RGBActivity_v21 activity = Robolectric.buildActivity(RGBActivity_v21.class, start).setup().get();
        assertEquals(32, progress(activity, R.id.sbValorG));
        assertEquals("32", text(activity, R.id.etValor_G));
        assertEquals("102030", text(activity, R.id.etValor_hex));

        // Dragging blue to 255 updates its field, the hex text and the preview background.
        drag(activity, R.id.sbValorB, 255);
        assertEquals("255", text(activity, R.id.etValor_B));
        assertEquals("1020ff", text(activity, R.id.etValor_hex));
        assertEquals(Color.rgb(16, 32, 255), background(activity, R.id.ivVistaPreviaColor));

        // The test expects the partial entry "ffA0" to end as red 255 and green 0, with the hex
        // field showing "ff0000".
        type(activity, R.id.etValor_hex, "ffA0");
        assertEquals(255, progress(activity, R.id.sbValorR));
        assertEquals("255", text(activity, R.id.etValor_R));
        assertEquals(0, progress(activity, R.id.sbValorG));
        assertEquals("ff0000", text(activity, R.id.etValor_hex));
    }

    @Test
    public void rgbActivityV21AnswersTheChannelsAndKeepsFiveFavourites() {
        RGBActivity_v21 activity = Robolectric.buildActivity(RGBActivity_v21.class, intent(RGBActivity_v21.class)).setup().get();
        type(activity, R.id.etValor_hex, "00ff00");
        activity.findViewById(R.id.btOk).performClick();
        Intent answer = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, answer.getIntExtra("valorR", -1));
        assertEquals(255, answer.getIntExtra("valorG", -1));
        assertEquals(0, answer.getIntExtra("valorB", -1));
        // Favourites are kept as five comma-joined hex values, with the unused ones holding
        // "333333". The count of used favourites is 1.
        assertEquals("00ff00,333333,333333,333333,333333", prefs.getString("colorsConcat", null));
        assertEquals(1, prefs.getInt("cFavUsed", 0));

        activity = Robolectric.buildActivity(RGBActivity_v21.class, intent(RGBActivity_v21.class)).setup().get();
        // A fresh screen paints the first favourite green and disables the second.
        assertEquals(0xff00ff00, background(activity, R.id.ivColorFav1));
        assertFalse(activity.findViewById(R.id.ivColorFav2).isEnabled());
        activity.findViewById(R.id.ivColorFav1).performClick();
        assertEquals(255, progress(activity, R.id.sbValorG));
        assertEquals(0, progress(activity, R.id.sbValorR));
        activity.findViewById(R.id.btCancelar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void rgbActivityV21ShowsItsColoursOnItsOwnControlsAndTakesSixHexDigits() {
        Intent start = intent(RGBActivity_v21.class).putExtra("valorR", 0).putExtra("valorG", 0).putExtra("valorB", 0);
        RGBActivity_v21 activity = Robolectric.buildActivity(RGBActivity_v21.class, start).setup().get();
        // The preview shows its colour as a background, not as an image. Favourite slots likewise
        // have no image.
        assertNull(((ImageView) activity.findViewById(R.id.ivVistaPreviaColor)).getDrawable());
        assertEquals(Color.BLACK, background(activity, R.id.ivVistaPreviaColor));
        assertNull(((ImageView) activity.findViewById(R.id.ivColorFav1)).getDrawable());
        // This layout has no sixth favourite, no HSL container and no system colour group, so the
        // lookups return null.
        assertNull(activity.findViewById(R.id.ivColorFav6));
        assertNull(activity.findViewById(R.id.rlHSLContainer));
        assertNull(activity.findViewById(R.id.systemColor_radio_group));

        // Only six digits of "c0ffee7" are kept, so blue is 0xee and "c0ffee" becomes the first
        // favourite.
        type(activity, R.id.etValor_hex, "c0ffee7");
        activity.findViewById(R.id.btOk).performClick();
        assertEquals(0xee, shadowOf(activity).getResultIntent().getIntExtra("valorB", -1));
        activity = Robolectric.buildActivity(RGBActivity_v21.class, intent(RGBActivity_v21.class)).setup().get();
        assertEquals(0xffc0ffee, background(activity, R.id.ivColorFav1));
    }

    // SleepActivity

    @Test
    public void sleepActivityStepsAndAnswersTheMinutes() {
        SleepActivity activity = Robolectric.buildActivity(SleepActivity.class).setup().get();
        View more = activity.findViewById(R.id.sleep_button_more);
        View less = activity.findViewById(R.id.sleep_button_less);
        // One step up from off shows 5 minutes and lights the decrease arrow.
        more.performClick();
        assertEquals("5 min", text(activity, R.id.sleep_time));
        assertEquals(R.drawable.ic_arrow_decrease_on, resId((ImageView) less));
        // Six more steps reach the 60-minute top, where the increase arrow goes dark. One step
        // down gives 45.
        for (int i = 0; i < 6; i++) more.performClick();
        assertEquals("60 min", text(activity, R.id.sleep_time));
        assertEquals(R.drawable.ic_arrow_increase_off, resId((ImageView) more));
        less.performClick();
        assertEquals("45 min", text(activity, R.id.sleep_time));
        assertEquals(R.drawable.ic_arrow_increase_on, resId((ImageView) more));
        // Six steps down from 45 end at off, where the decrease arrow goes dark.
        for (int i = 0; i < 6; i++) less.performClick();
        assertEquals(activity.getString(R.string.sleepTimer_time_off), text(activity, R.id.sleep_time));
        assertEquals(R.drawable.ic_arrow_decrease_off, resId((ImageView) less));
        more.performClick();
        // The minutes are returned as "sleepTime".
        activity.findViewById(R.id.btSleepOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("sleepTime", -1));
    }
}
