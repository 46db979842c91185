/*
 * Robolectric tests of the Lights screen, started with the extras its caller puts: light type,
 * preset colour mode, colour index, brightness, sound and sleep time. setUp pauses the
 * Choreographer and fetches default shared preferences. Tests move time only through advance, in
 * 10 ms frames, and read colours through background. runs turns sampled background colours into
 * lit and dark stretch lengths, so flash timings can be compared as lists. The static helpers are
 * shared with other test classes.
 */
package com.eldetra.apps.linternapantalla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Lights screen, started with the extras MainFragment puts. */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /**
     * Default shared preferences of the test application, used to seed settings and check what the
     * screen saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Frames (fades and colour transitions) advance only with the clock the tests move.
        ShadowChoreographer.setPaused(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Intent in preset mode with the given type and colour index, full brightness, sound off and a
     * sleep time of 0. The sleep-timer tests show that 0 leaves the timer off.
     */
    static Intent lights(String type, int preset) {
        return new Intent(RuntimeEnvironment.getApplication(), Lights.class)
                .putExtra("sTipoLuz", type).putExtra("sModoColor", "preset").putExtra("nColorPreset", preset)
                .putExtra("fBrillo", 1.0f).putExtra("sonido", false).putExtra("sleepTime", 0);
    }

    /**
     * Returns the controller after setup so a test can later pause, stop or reuse the activity.
     */
    static ActivityController<Lights> start(Intent intent) {
        return Robolectric.buildActivity(Lights.class, intent).setup();
    }

    /** Moves the clock in 10 ms steps, a frame each, so fades and colour transitions run. */
    static void advance(long ms) {
        // Runs whatever is already due first, then steps the clock. The loop runs once for each
        // started 10 ms, so advance(0) only idles and advance(25) moves 30 ms.
        ShadowLooper.idleMainLooper();
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    static int background(Activity activity, int id) {
        // Works only for views with a ColorDrawable background; any other background fails the
        // cast.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void steadyLightFadesInFromBlack() {
        Lights activity = start(lights("linterna", 3)).get();
        // The steady light starts black and has faded to preset 3, yellow, within 2.5 seconds.
        assertEquals(Color.BLACK, background(activity, R.id.rlLights));
        advance(2500);
        assertEquals(Color.YELLOW, background(activity, R.id.rlLights));

        // RGB mode takes its colour from the three channel extras instead of the preset index.
        Intent rgb = lights("linterna", 0).putExtra("sModoColor", "rgb")
                .putExtra("valorR", 10).putExtra("valorG", 200).putExtra("valorB", 30);
        activity = start(rgb).get();
        advance(2500);
        assertEquals(Color.rgb(10, 200, 30), background(activity, R.id.rlLights));
    }

    @Test
    public void preset8CyclesColoursAtTheSpeedOfItsBar() {
        ActivityController<Lights> controller = start(lights("linterna", 8));
        Lights activity = controller.get();
        SeekBar speed = activity.findViewById(R.id.sbRGBSpeed);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlStrobeON).getVisibility());
        // The speed bar's default position 68 is expected to show 3000 ms.
        assertEquals(68, speed.getProgress());
        assertEquals(activity.getString(R.string.rgbMode_speed_text, 3000),
                ((TextView) activity.findViewById(R.id.tvRGBSpeed)).getText().toString());

        // The preset colours the fades pass through, and when each is reached.
        List<Integer> presets = Arrays.asList(Color.RED, Color.rgb(255, 102, 0), Color.YELLOW, Color.GREEN);
        List<Integer> seen = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // Each 10 ms sample records a preset colour only when it differs from the last one
        // recorded. Blended colours between presets are ignored, and a colour held across samples
        // counts once.
        advance(0);
        for (long t = 0; t < 9500; t += 10) {
            int color = background(activity, R.id.rlLights);
            // The Integer from seen is unboxed before the != comparison, so values are compared,
            // not objects.
            if (presets.contains(color) && (seen.isEmpty() || seen.get(seen.size() - 1) != color)) {
                seen.add(color);
                times.add(t);
            }
            advance(10);
        }
        assertEquals(presets, seen);
        assertEquals(0, times.get(0), 0);
        // Red is reached at once, orange about 3 seconds later and yellow about 6 seconds later.
        // The tolerances allow for frame timing.
        assertEquals(3000, times.get(1), 200);
        assertEquals(6000, times.get(2), 300);

        // Progress 40 is expected to show 10000 ms. It is saved on stop and restored by a new
        // screen.
        speed.setProgress(40);
        assertEquals(activity.getString(R.string.rgbMode_speed_text, 10000),
                ((TextView) activity.findViewById(R.id.tvRGBSpeed)).getText().toString());
        controller.pause().stop();
        assertEquals(40, prefs.getInt("rgbSpeedProgress", -1));
        assertEquals(40, ((SeekBar) start(lights("linterna", 8)).get().findViewById(R.id.sbRGBSpeed)).getProgress());
    }

    @Test
    public void strobeAlternatesWithTheTimesOfItsBarsAndKeepsThem() {
        // A saved on value of 75 shows 250 ms, while the untouched off bar shows 1000 ms.
        prefs.edit().putInt("nFrecuenciaOn", 75).commit();
        ActivityController<Lights> controller = start(lights("estrobo", 4));
        Lights activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.rlRGBSpeed).getVisibility());
        assertEquals(75, ((SeekBar) activity.findViewById(R.id.sbStrobeOn)).getProgress());
        assertEquals(activity.getString(R.string.strobeMode_speed_on_text, 250),
                ((TextView) activity.findViewById(R.id.tvSpeedOn)).getText().toString());
        assertEquals(activity.getString(R.string.strobeMode_speed_off_text, 1000),
                ((TextView) activity.findViewById(R.id.tvSpeedOff)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.sbStrobeOff)).setProgress(50);

        // After the off bar moves to 50, green flashes alternate 250 ms lit and 500 ms dark.
        assertEquals(Arrays.asList(250L, 500L, 250L, 500L), runs(activity, R.id.rlLights, 1500, Color.GREEN).subList(0, 4));
        controller.pause().stop();
        assertEquals(75, prefs.getInt("nFrecuenciaOn", -1));
        assertEquals(50, prefs.getInt("nFrecuenciaOff", -1));
    }

    @Test
    public void sosFlashesThreeShortThreeLongThreeShort() {
        Lights activity = start(lights("sos", 1)).get();
        List<Long> expected = Arrays.asList(200L, 300L, 200L, 300L, 200L, 300L, 700L, 300L, 700L, 300L,
                700L, 300L, 200L, 300L, 200L, 300L, 200L, 700L, 200L, 300L);
        // Same SOS timing as the older screen, here in red. This check includes the 300 ms gap
        // after the first flash of the next round.
        assertEquals(expected, runs(activity, R.id.rlLights, 7000, Color.RED).subList(0, expected.size()));
    }

    /** Lengths of the alternating lit and dark stretches of a view, lit first, sampled every 10 ms. */
    static List<Long> runs(Activity activity, int id, long total, int lit) {
        List<Long> runs = new ArrayList<>();
        advance(0);
        assertEquals(lit, background(activity, id));
        int current = lit;
        long length = 0;
        for (long t = 0; t < total; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            length += 10;
            int now = background(activity, id);
            if (now != current) {
                assertEquals(current == lit ? Color.BLACK : lit, now);
                runs.add(length);
                current = now;
                length = 0;
            }
        }
        return runs;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text heights
    public void panelOpensAtTheMainScreensBarAndFitsTheWindow() {
        prefs.edit().putBoolean("cbSonido", false).commit();
        // Runs once with the default screen and once with a 360 by 640 dp screen.
        for (String screen : new String[] {"", "w360dp-h640dp"}) {
            if (!screen.isEmpty()) RuntimeEnvironment.setQualifiers(screen);
            MainActivityK main = Robolectric.buildActivity(MainActivityK.class).setup().get();
            advance(100);
            // The main screen's brightness bar position is expected to be passed to Lights as
            // "positionY".
            int barY = top(main.findViewById(R.id.rlBrightnessBar));
            // Steady preset 0, then preset 8 with its speed bar, then strobe with its two bars.
            for (int[] taps : new int[][] {{0, 0}, {8, 0}, {0, 1}}) {
                for (int i = 0; i < taps[0]; i++) main.findViewById(R.id.btColor).performClick();
                if (taps[1] == 1) main.findViewById(R.id.btStrobe).performClick();
                main.findViewById(R.id.btSwitch).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertEquals(barY, intent.getIntExtra("positionY", -1));

                Lights activity = start(intent).get();
                advance(100);
                int height = activity.getWindow().getDecorView().getHeight();
                View off = activity.findViewById(R.id.btOff);
                for (int id : new int[] {R.id.sbBrightness, R.id.sbRGBSpeed, R.id.tvRGBSpeed, R.id.sbStrobeOn,
                        R.id.tvSpeedOn, R.id.sbStrobeOff, R.id.tvSpeedOff}) {
                    View view = activity.findViewById(id);
                    // Views that are GONE, or inside a GONE parent, are skipped.
                    if (view.getVisibility() == View.GONE || ((View) view.getParent()).getVisibility() == View.GONE) continue;
                    // Each visible control must lie within the window height and must not overlap
                    // the off button vertically.
                    assertTrue(screen + " " + view, top(view) >= 0 && top(view) + view.getHeight() <= height);
                    assertTrue(screen + " " + view, top(view) + view.getHeight() <= top(off) || top(off) + off.getHeight() <= top(view));
                }
            }
        }
    }

    /**
     * Vertical position of the view on screen, in pixels.
     */
    static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    @Test
    public void brightnessBarSetsTheWindowAndIsWrittenBackOnExit() {
        Lights activity = start(lights("linterna", 0)).get();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        ((SeekBar) activity.findViewById(R.id.sbBrightness)).setProgress(49);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0);
        activity.findViewById(R.id.btOff).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0.5f, prefs.getFloat("fNivelBrillo", 0), 0);
    }

    @Test
    public void withoutTheBrightnessBarTheWindowGetsItsBrightnessBackAndTheLevelIsKept() {
        // With the brightness bar turned off, the bar's row is GONE. The window gets -1, which
        // leaves brightness to the system, and the saved level stays 0.7.
        prefs.edit().putBoolean("cbBrillo", false).putFloat("fNivelBrillo", 0.7f).commit();
        Lights activity = start(lights("linterna", 0)).get();
        assertEquals(View.GONE, activity.findViewById(R.id.rlBrightness).getVisibility());
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        activity.findViewById(R.id.btOff).performClick();
        assertEquals(0.7f, prefs.getFloat("fNivelBrillo", 0), 0);
    }

    @Test
    public void controlsFadeInOnTouchAndOutOnRelease() {
        Lights activity = start(lights("linterna", 0)).get();
        View controls = activity.findViewById(R.id.rlUIControl);
        advance(500);
        // The controls have faded out half a second after start. They show within 50 ms of a touch
        // and hide again half a second after release.
        assertEquals(View.INVISIBLE, controls.getVisibility());

        View background = activity.findViewById(R.id.rlLights);
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        advance(50);
        assertEquals(View.VISIBLE, controls.getVisibility());
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        advance(500);
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void sleepTimerCountsDownAndExitsWithItsResult() {
        // Two minutes on the timer: the remaining-minutes text drops to 1 after a minute. After
        // another minute the screen finishes with RESULT_OK and "sleepTaskCompleted" set.
        Lights activity = start(lights("linterna", 0).putExtra("sleepTime", 2)).get();
        TextView minutes = (TextView) ((LinearLayout) activity.findViewById(R.id.llSleepText)).getChildAt(1);
        assertEquals(activity.getString(R.string.sleepTimer_activityLuces_info_timeRemainig, 2), minutes.getText().toString());
        advance(60_000);
        assertEquals(activity.getString(R.string.sleepTimer_activityLuces_info_timeRemainig, 1), minutes.getText().toString());
        assertFalse(activity.isFinishing());
        advance(60_000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("sleepTaskCompleted", false));
    }

    @Test
    public void withoutATimerTheTextIsHiddenAndNoResultIsSet() {
        Lights activity = start(lights("linterna", 0)).get();
        // Without a timer, the text is GONE, and the off button finishes without setting a result,
        // so the code stays RESULT_CANCELED.
        assertEquals(View.GONE, activity.findViewById(R.id.llSleepText).getVisibility());
        activity.findViewById(R.id.btOff).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
