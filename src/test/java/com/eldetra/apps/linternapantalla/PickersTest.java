/*
 * Robolectric tests for the colour picker RGBActivityK and the sleep picker SleepActivityK. Each
 * is built from the intent MainActivityK actually starts for a result, so the extras match real
 * use. The colour picker is seeded by writing hexValue, and radioSelected chooses its RGB or HSL
 * panel, before the main screen is built. Some tests repeat the same checks on the earlier
 * RGBActivity through EarlierVersionsTest helpers, with the IDS table mapping each picker's view
 * ids. The drag and type helpers replay the touch and focus sequence real input produces. Results
 * are read from the shadow's result code and intent, and favourites from preferences.
 */
package com.eldetra.apps.linternapantalla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The colour picker RGBActivityK and the sleep picker SleepActivityK, opened as MainFragment does. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Default preferences, read after a picker answers to check the mode, colour and favourites it
     * saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Lets the main screen's sound players get a 100 ms duration and no preparation delay
        // while the pickers are opened through it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a new main screen, taps the given buttons in order, and returns the intent of the
     * activity it last started for a result.
     */
    private static Intent fromMain(int... buttons) {
        MainActivityK main = Robolectric.buildActivity(MainActivityK.class).setup().get();
        for (int button : buttons) MainScreenTest.click(main, button);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static ActivityController<RGBActivityK> pickerController(String hex) {
        // The colour must be stored before the main screen is built, because the main screen
        // passes it on as hexValue.
        prefsOf().edit().putString("hexValue", hex).commit();
        // Two RGB taps: the first switches the main screen to RGB mode and the second opens the
        // picker.
        return Robolectric.buildActivity(RGBActivityK.class, fromMain(R.id.btRGB, R.id.btRGB)).setup();
    }

    private static RGBActivityK picker(String hex) {
        return pickerController(hex).get();
    }

    /**
     * Static so the static builders can reach the same store as the instance field prefs.
     */
    private static SharedPreferences prefsOf() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /** Moves a bar as a finger does: touch, move, release. */
    static void drag(Activity activity, int id, int progress) {
        // setProgress alone reports the change with fromUser false; wrapping it in start and stop
        // tracking calls gives the listener the touch bracket a finger would.
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Types into a field while it has focus, then leaves it. */
    static void type(Activity activity, int id, String text) {
        // Focus is taken before the text changes and dropped after it, so both the text watcher
        // and any focus-loss handling run.
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /**
     * Reads the thumb's colour, which only works while the picker uses a GradientDrawable thumb
     * with a single colour.
     */
    static int thumbColor(Activity activity, int id) {
        return ((GradientDrawable) ((SeekBar) activity.findViewById(id)).getThumb()).getColor().getDefaultColor();
    }

    @Test
    public void opensInTheSavedModeShowingTheColour() {
        // ff8000 (255, 128, 0) in HSL: lightness (1 + 0) / 2 = 50, saturation 100, hue 60 x (128 -
        // 0) / 255 = 30.1, shown as 30; the RGB panel is GONE.
        RGBActivityK activity = picker("ff8000");
        assertEquals(View.GONE, activity.findViewById(R.id.rlRGBContainer).getVisibility());
        assertEquals(30, progress(activity, R.id.sbValueH));
        assertEquals(100, progress(activity, R.id.sbValueS));
        assertEquals(50, progress(activity, R.id.sbValueL));
        assertEquals("30", text(activity, R.id.etValue_h));
        assertEquals(0xffff8000, thumbColor(activity, R.id.sbValueL));

        // Choosing RGB saves "rgb" as the mode and shows the same colour as channels 255, 128 and
        // 0.
        activity.findViewById(R.id.radio_rgb).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("rgb", prefs.getString("radioSelected", null));
        assertEquals(View.GONE, activity.findViewById(R.id.rlHSLContainer).getVisibility());
        assertEquals(255, progress(activity, R.id.sbValorR));
        assertEquals(128, progress(activity, R.id.sbValorG));
        assertEquals(0, progress(activity, R.id.sbValorB));

        // A new picker now opens in the saved RGB mode, with 0000ff shown as blue 255.
        activity = picker("0000ff");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRGBContainer).getVisibility());
        assertEquals(255, progress(activity, R.id.sbValorB));
        assertEquals("255", text(activity, R.id.etValor_B));
    }

    @Test
    public void barsUpdateFieldsGradientsPreviewAndHex() {
        prefs.edit().putString("radioSelected", "rgb").commit();
        RGBActivityK activity = picker("ff8000");
        // Dragging red to 0 turns ff8000 into 008000. The green thumb takes the new colour, and
        // the blue track runs from blue 0 to blue 255 with red and green held at 0 and 128.
        drag(activity, R.id.sbValorR, 0);
        assertEquals("0", text(activity, R.id.etValor_R));
        assertEquals("008000", text(activity, R.id.etValor_hex));
        assertEquals(0xff008000, thumbColor(activity, R.id.sbValorG));
        GradientDrawable blueTrack = (GradientDrawable) ((SeekBar) activity.findViewById(R.id.sbValorB)).getProgressDrawable();
        assertArrayEquals(new int[]{Color.rgb(0, 128, 0), Color.rgb(0, 128, 255)}, blueTrack.getColors());

        // Switching panels converts 008000: hue 120 and lightness 128 / 255 / 2 = 0.25, so 25.
        activity.findViewById(R.id.radio_hsl).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(120, progress(activity, R.id.sbValueH));
        assertEquals(25, progress(activity, R.id.sbValueL));
        // Hue 240 at saturation 100 and lightness 25 gives 000080; raising lightness to 50 gives
        // 0000ff, which the hue thumb then shows.
        drag(activity, R.id.sbValueH, 240);
        assertEquals("000080", text(activity, R.id.etValor_hex));
        drag(activity, R.id.sbValueL, 50);
        assertEquals("0000ff", text(activity, R.id.etValor_hex));
        assertEquals(0xff0000ff, thumbColor(activity, R.id.sbValueH));
    }

    @Test
    public void typedValuesMoveTheBarsAndAreClamped() {
        prefs.edit().putString("radioSelected", "rgb").commit();
        RGBActivityK activity = picker("102030");
        // Typed values are clamped to the channel range: 300 becomes 255 in both the bar and the
        // field, so 102030 becomes 10ff30.
        type(activity, R.id.etValor_G, "300");
        assertEquals(255, progress(activity, R.id.sbValorG));
        assertEquals("255", text(activity, R.id.etValor_G));
        assertEquals("10ff30", text(activity, R.id.etValor_hex));

        activity.findViewById(R.id.radio_hsl).performClick();
        ShadowLooper.idleMainLooper();
        // HSL fields clamp the same way: hue 400 to 360 and saturation 150 to 100, and an empty
        // field counts as 0.
        type(activity, R.id.etValue_h, "400");
        type(activity, R.id.etValue_s, "150");
        type(activity, R.id.etValue_l, "");
        assertEquals(360, progress(activity, R.id.sbValueH));
        assertEquals(100, progress(activity, R.id.sbValueS));
        assertEquals(0, progress(activity, R.id.sbValueL));
        assertEquals("100", text(activity, R.id.etValue_s));
    }

    @Test
    public void hexFieldTurnsNonHexToZeroAndPadsToSix() {
        prefs.edit().putString("radioSelected", "rgb").commit();
        RGBActivityK activity = picker("ffffff");
        EditText hex = activity.findViewById(R.id.etValor_hex);
        hex.requestFocus();
        // While the field has focus, the non-hex "g" becomes "0" and the short text is read as if
        // padded to six digits: 102 gives red 0x10 = 16, green 0x20 = 32 and blue 0.
        hex.setText("1g2");
        assertEquals("102", hex.getText().toString());
        assertEquals(16, progress(activity, R.id.sbValorR));
        assertEquals(32, progress(activity, R.id.sbValorG));
        assertEquals(0, progress(activity, R.id.sbValorB));

        // OK pressed while the field still has focus already answers the padded six-digit value.
        activity.findViewById(R.id.btOk).performClick();
        assertEquals("102000", shadowOf(activity).getResultIntent().getStringExtra("hexValue"));
        // Losing focus writes the padded value back into the field.
        hex.clearFocus();
        assertEquals("102000", hex.getText().toString());
    }

    @Test
    public void hexFieldsTakeSixDigitsSoThePickersOpenAgain() {
        RGBActivityK activity = picker("ffffff");
        // Seven digits are cut to six, and reopening each picker after its OK checks that the
        // value it saved lets it start again.
        type(activity, R.id.etValor_hex, "c0ffee7");
        activity.findViewById(R.id.btOk).performClick();
        assertEquals("c0ffee", shadowOf(activity).getResultIntent().getStringExtra("hexValue"));
        picker("ffffff");

        RGBActivity earlier = EarlierVersionsTest.rgbPicker("ffffff");
        type(earlier, R.id.etHex, "c0ffee7");
        earlier.findViewById(R.id.btnOk).performClick();
        assertEquals("c0ffee", shadowOf(earlier).getResultIntent().getStringExtra("hexValue"));
        EarlierVersionsTest.rgbPicker("ffffff");
    }

    @Test
    public void editedColourOutlivesLeavingThePickersWithFavouritesSaved() {
        prefs.edit().putString("radioSelected", "rgb").commit();
        // Saves aa0000 as a favourite first, so the picker below opens with favourites stored.
        picker("aa0000").findViewById(R.id.btOk).performClick();
        ActivityController<RGBActivityK> controller = pickerController("ffffff");
        // Dragging red to 0 on ffffff gives 00ffff, which must survive a full pause, stop, restart
        // and resume and still be what OK answers.
        drag(controller.get(), R.id.sbValorR, 0);
        controller.pause().stop().restart().resume();
        assertEquals("00ffff", text(controller.get(), R.id.etValor_hex));
        controller.get().findViewById(R.id.btOk).performClick();
        assertEquals("00ffff", shadowOf(controller.get()).getResultIntent().getStringExtra("hexValue"));

        ActivityController<RGBActivity> earlier = EarlierVersionsTest.rgbPickerController("ffffff");
        // The earlier picker keeps its edit across pause and resume the same way: green 0 on
        // ffffff gives ff00ff.
        drag(earlier.get(), R.id.seekbarGreen, 0);
        earlier.pause().resume();
        assertEquals("ff00ff", text(earlier.get(), R.id.etHex));
        earlier.get().findViewById(R.id.btnOk).performClick();
        assertEquals("ff00ff", shadowOf(earlier.get()).getResultIntent().getStringExtra("hexValue"));
    }

    /** Each picker's preview, red and saturation bars, then its R, G, B and H, S, L fields. */
    private static final int[][] IDS = {
            {R.id.ivVistaPreviaColor, R.id.sbValorR, R.id.sbValueS, R.id.etValor_R, R.id.etValor_G, R.id.etValor_B,
                    R.id.etValue_h, R.id.etValue_s, R.id.etValue_l},
            {R.id.ivRgbThumb, R.id.seekbarRed, R.id.seekbarSaturation, R.id.etRed, R.id.etGreen, R.id.etBlue,
                    R.id.etHue, R.id.etSaturacion, R.id.etBrillo}};

    /**
     * which 0 opens RGBActivityK and 1 the earlier RGBActivity, after saving the mode they should
     * open in.
     */
    private static Activity open(int which, String mode, String hex) {
        prefsOf().edit().putString("radioSelected", mode).commit();
        return which == 0 ? picker(hex) : EarlierVersionsTest.rgbPicker(hex);
    }

    private static String fields(Activity activity, int[] ids, String mode) {
        // In an IDS row, indices 3 to 5 are the R, G, B fields and 6 to 8 the H, S, L fields.
        int first = mode.equals("rgb") ? 3 : 6;
        return text(activity, ids[first]) + "/" + text(activity, ids[first + 1]) + "/" + text(activity, ids[first + 2]);
    }

    @Test
    public void everyFieldShowsItsChannelWhenThePickersOpen() {
        // Runs the same checks on both pickers, with row 0 of IDS for the current one and row 1
        // for the earlier one.
        for (int which = 0; which < 2; which++) {
            int[] ids = IDS[which];
            assertEquals("255/0/0", fields(open(which, "rgb", "ff0000"), ids, "rgb"));
            assertEquals("255/255/255", fields(open(which, "rgb", "ffffff"), ids, "rgb"));
            // Red in HSL is hue 0, saturation 100, lightness 50.
            assertEquals("0/100/50", fields(open(which, "hsl", "ff0000"), ids, "hsl"));
            for (String mode : new String[] {"rgb", "hsl"}) {
                Activity activity = open(which, mode, "000000");
                assertEquals("0/0/0", fields(activity, ids, mode));
                // For black, the preview is tinted black with SRC_IN. The red track runs from
                // black to red with green and blue at 0, and the saturation track at lightness 0
                // is black at both ends.
                assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN),
                        ((ImageView) activity.findViewById(ids[0])).getColorFilter());
                SeekBar bar = activity.findViewById(ids[mode.equals("rgb") ? 1 : 2]);
                assertArrayEquals(new int[] {Color.BLACK, mode.equals("rgb") ? Color.RED : Color.BLACK},
                        ((GradientDrawable) bar.getProgressDrawable()).getColors());
            }
        }
    }

    @Test
    public void okAnswersTheColourAndKeepsItAsTheNewestFavourite() {
        // OK finishes with RESULT_OK and the colour as hexValue.
        RGBActivityK activity = picker("aa0000");
        activity.findViewById(R.id.btOk).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("aa0000", shadowOf(activity).getResultIntent().getStringExtra("hexValue"));

        picker("00bb00").findViewById(R.id.btOk).performClick();
        // Favourites are stored newest first as a comma list, ahead of the entries that were there
        // before. After two OKs the count is 2 and the selected index is 0, the newest.
        assertTrue(prefs.getString("concatenatedColors", "").startsWith("00bb00,aa0000,272d35"));
        assertEquals(2, prefs.getInt("favColorsUsed", 0));
        assertEquals(0, prefs.getInt("favColorSelected", -1));

        activity = picker("0000cc");
        // Only as many favourite slots are enabled as are used: slot 2 is enabled and slot 3 is
        // not.
        assertTrue(activity.findViewById(R.id.ivColorFav2).isEnabled());
        assertFalse(activity.findViewById(R.id.ivColorFav3).isEnabled());
        // Picking favourite 2 loads aa0000; its lightness is 170 / 255 / 2 = 0.33, so 33.
        activity.findViewById(R.id.ivColorFav2).performClick();
        assertEquals("aa0000", text(activity, R.id.etValor_hex));
        assertEquals(33, progress(activity, R.id.sbValueL));
        activity.findViewById(R.id.btOk).performClick();
        assertEquals("aa0000", shadowOf(activity).getResultIntent().getStringExtra("hexValue"));
        // Answering with a stored favourite selects its index 1 and does not add a copy, so the
        // count stays 2.
        assertEquals(1, prefs.getInt("favColorSelected", -1));
        assertEquals(2, prefs.getInt("favColorsUsed", 0));
    }

    @Test
    public void favouritesStopAtEight() {
        // Nine OKs with 000001 to 000009: the list keeps only the eight newest, so 000001 drops
        // off and all eight slots are enabled.
        for (int i = 1; i <= 9; i++) {
            picker(String.format("0000%02x", i)).findViewById(R.id.btOk).performClick();
        }
        assertEquals(8, prefs.getInt("favColorsUsed", 0));
        assertEquals("000009,000008,000007,000006,000005,000004,000003,000002", prefs.getString("concatenatedColors", ""));
        assertTrue(picker("ffffff").findViewById(R.id.ivColorFav8).isEnabled());
    }

    @Test
    public void cancelAnswersCanceled() {
        RGBActivityK activity = picker("123456");
        // Cancel finishes with RESULT_CANCELED.
        activity.findViewById(R.id.btCancelar).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void sleepPickerStepsBetweenOffAndAnHourAndAnswersTheMinutes() {
        // Built from the intent the main screen's sleep button starts; it opens showing the off
        // text, and "less" at off stays off.
        SleepActivityK activity = Robolectric.buildActivity(SleepActivityK.class, fromMain(R.id.btSleep)).setup().get();
        ImageButton more = activity.findViewById(R.id.sleep_button_more);
        ImageButton less = activity.findViewById(R.id.sleep_button_less);
        assertEquals(activity.getString(R.string.sleepTimer_time_off), text(activity, R.id.sleep_time));
        less.performClick();
        assertEquals(activity.getString(R.string.sleepTimer_time_off), text(activity, R.id.sleep_time));

        StringBuilder steps = new StringBuilder();
        // Seven "more" taps step 5, 10, 15, 30, 45 and 60 minutes, then stay at 60, where the add
        // icon shows disabled.
        for (int i = 0; i < 7; i++) {
            more.performClick();
            steps.append(text(activity, R.id.sleep_time)).append(';');
        }
        assertEquals("5 min;10 min;15 min;30 min;45 min;60 min;60 min;", steps.toString());
        assertEquals(R.drawable.sleep_timer_button_add_time_disabled, MainScreenTest.resId(more));
        assertEquals(R.drawable.sleep_timer_button_remove_time, MainScreenTest.resId(less));
        // One "less" from 60 goes back to 45 and re-enables the add icon; five more taps reach
        // off, where the remove icon shows disabled.
        less.performClick();
        assertEquals("45 min", text(activity, R.id.sleep_time));
        assertEquals(R.drawable.sleep_timer_button_add_time, MainScreenTest.resId(more));
        for (int i = 0; i < 5; i++) less.performClick();
        assertEquals(activity.getString(R.string.sleepTimer_time_off), text(activity, R.id.sleep_time));
        assertEquals(R.drawable.sleep_timer_button_remove_time_disabled, MainScreenTest.resId(less));

        // Two steps up from off answer 10 minutes with RESULT_OK.
        more.performClick();
        more.performClick();
        activity.findViewById(R.id.btSleepOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10, shadowOf(activity).getResultIntent().getIntExtra("sleepTime", -1));
    }
}
