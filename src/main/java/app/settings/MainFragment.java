/*
 * Drives the main screen of a screen-flashlight app: it loads saved settings in onResume, lets the
 * user pick a light type, a color mode (preset index or RGB values) and a brightness level, and
 * hands these to the lights screen as intent extras. The fields sTipoLuz, sModoColor,
 * nColorPreset, red/green/blue and brightness are the shared state. Button handlers and activity
 * results change them, updateBacklightColor and the LED images show them, and onPause writes them
 * back to the default SharedPreferences. Three result launchers receive a picked hex color, a
 * sleep timer length and a sleep-finished signal. Window brightness and the keep-screen-on flag
 * are applied to the hosting activity's window.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.eldetra.apps.linternapantalla.Lights;
import com.eldetra.apps.linternapantalla.PrefActivityK;
import com.eldetra.apps.linternapantalla.R;
import com.eldetra.apps.linternapantalla.RGBActivityK;
import com.eldetra.apps.linternapantalla.SleepActivityK;

import util.ColorConverter;

/**
  {@link MainFragment} : class that manages the brightness and color options of the device's display
  as well as to execute the settings options
 */
public final class MainFragment extends Fragment implements View.OnClickListener
{
    // Brightness control
    private int seekProgress;
    /**
     * Window brightness as a fraction; the seek bar sets it to (progress + 1) / 100, so dragging
     * keeps it between 0.01 and 1.0, while onResume sets it to 0 when the brightness option is
     * off.
     */
    private float brightness;

    // Palette of colors for the screen background
    private int red;
    private int green;
    private int blue;
    /**
     * Hex form of the RGB color, parsed by hexColor into red, green and blue; onResume falls back
     * to "ff0000" when nothing is saved.
     */
    private String hexValue = "";

    // Layout elements
    private ImageButton switchButton;
    private ImageButton menuButton;
    private ImageButton colorButton;
    private ImageButton sosButton;
    private ImageButton strobeButton;
    private ImageButton sleepButton;
    private ImageButton rgbButton;
    private SeekBar brightnessSeekBar;
    private ImageView seekbarBackground;
    private ImageView ivLedSOS;
    private ImageView ivLedStrobe;
    private ImageView ivLedPresetColor;
    private ImageView ivLedRGBColor;
    private ImageView ivBacklightColor;
    private RelativeLayout rlBrightness;
    private RelativeLayout rlBackground;
    private ConstraintLayout lMainLayout;

    /**
     * Attributes object of the activity window, kept so setWindowBrightness can change
     * screenBrightness on it and reapply it.
     */
    private WindowManager.LayoutParams lp;
    /**
     * Window brightness as it was when the view was created, restored when the brightness option
     * or full control is off.
     */
    private float originalBrightness;
    /**
     * Screen y coordinate of the brightness bar, captured after layout and passed to the lights
     * screen as positionY.
     */
    private int screenY;
    /**
     * Both players are created in onResume only when null and are released and nulled in onStop,
     * so they exist only between those two calls.
     */
    private MediaPlayer clickPlayer;
    private MediaPlayer switchPlayer;

    // Modes
    private boolean numMode = true;
    /**
     * numMode and rgbMode record whether the pressed color mode was already active; false makes
     * the press only switch mode and repaint, instead of advancing the preset or opening the
     * picker.
     */
    private boolean rgbMode;
    private boolean brilloActivo;
    private boolean sound;
    /**
     * When true, seek bar changes are applied to the window at once; loaded from
     * cbFullBrightnessControl.
     */
    private boolean control;
    /**
     * Light type is "linterna", "sos" or "estrobo"; the SOS and strobe buttons toggle it, and only
     * one of those two can be on.
     */
    private String sTipoLuz = "";
    private String sModoColor = "";
    /**
     * Preset color index from 0 to 8, stepped by cambiarColorFondo and turned into a color by
     * updateBacklightColor.
     */
    private int nColorPreset;
    /**
     * Sleep timer length from the sleep screen; 0 means no timer and is also the value sent to the
     * lights screen as sleepTime.
     */
    private int nSegundos;
    private boolean bright;

    // Parser of hexadecimal color values into RGB components
    private ColorConverter hexColor;

    // Value passed to the RGB activity
    private final int key = 501;

    // Progress update
    private boolean updateProgress = true;

    // Sleep timer is active
    private boolean finishApagado;

    // Set when the lights activity reports that the sleep task has finished
    private boolean sleepTaskCompleted;

    // ActivityResultLauncher declarations with registerForActivityResult() function
    private ActivityResultLauncher<Intent> startForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Runs when the RGB picker returns OK: a non-empty hexValue extra replaces the
                // stored color and is split into its three components. The value is then saved
                // under hexValue and the backlight is repainted.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // Handle the Intent
                    if (intent != null) {

                        // Active, hex, RGB or preset function modes
                        if(intent.getExtras().containsKey("hexValue")) {
                            hexValue = intent.getStringExtra("hexValue");

                            if(!hexValue.equals("")) {

                                int[] arrRGB = hexColor.hexToRgb(hexValue);
                                red = arrRGB[0];
                                green = arrRGB[1];
                                blue = arrRGB[2];

                            }
                        }
                    }
                    // Save the hexadecimal value to shared preferences
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString("hexValue", hexValue);
                    // commit writes synchronously, unlike the apply used in onPause.
                    editor.commit();

                    updateBacklightColor();
                }
            });
    /**
     * All three launchers are registered as field initializers because registerForActivityResult
     * must be called before the fragment is created.
     */
    private ActivityResultLauncher<Intent> startSleepForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A nonzero sleepTime marks the timer as active and shows the sleep-on icon; zero
                // clears it. Example: 30 seconds sets finishApagado, so the next switch press
                // launches the lights screen for a result.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();

                    if (intent != null) {
                        // Receive timer data
                        if(intent.getExtras().containsKey("sleepTime")) {

                            nSegundos = intent.getIntExtra("sleepTime", 0);

                            if (nSegundos != 0){

                                // There are seconds of timer
                                finishApagado = true;
                                sleepButton.setImageResource(R.drawable.custom_bt_sleep_on);
                            }
                            else {
                                // There are no seconds of timer, finished ON/OFF function
                                finishApagado = false;
                            }
                        }

                    }
                }
            });
    private ActivityResultLauncher<Intent> startLightsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Reached only when the lights screen was launched with an active timer. A
                // sleepTaskCompleted extra means the timer ran out, so the timer state and icon
                // are reset, and onResume then skips keeping the screen on once.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();

                    if (intent != null) {

                        if(intent.getExtras().containsKey("sleepTaskCompleted")) {
                            // Finished the shutdown option, the user must configure it again
                            sleepTaskCompleted = intent.getExtras().getBoolean("sleepTaskCompleted");

                            finishApagado = false;
                            sleepButton.setImageResource(R.drawable.custom_bt_sleep);
                            nSegundos = 0;
                        }

                    }
                }
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Instantiate the UI elements
        switchButton = view.findViewById(R.id.btSwitch);
        menuButton = view.findViewById(R.id.btMenu);
        colorButton = view.findViewById(R.id.btColor);
        sosButton = view.findViewById(R.id.btSOS);
        strobeButton = view.findViewById(R.id.btStrobe);
        sleepButton = view.findViewById(R.id.btSleep);
        rgbButton = view.findViewById(R.id.btRGB);
        lMainLayout = view.findViewById(R.id.mainLayout);
        rlBrightness = view.findViewById(R.id.rlBrightnessBar);
        rlBackground = view.findViewById(R.id.rlBackground1);
        brightnessSeekBar = view.findViewById(R.id.sbBrightness);
        seekbarBackground = view.findViewById(R.id.ivSeekbarBackground);
        ivLedSOS = view.findViewById(R.id.ivSOSLed);
        ivLedStrobe = view.findViewById(R.id.ivLedStrobe);
        ivLedPresetColor = view.findViewById(R.id.ivPresetColorLed);
        ivLedRGBColor = view.findViewById(R.id.ivRGBColorLed);
        ivBacklightColor = view.findViewById(R.id.ivBacklightColor);

        // Read the position of the brightness bar once it has been laid out
        rlBrightness.post(() -> captureScreenY());

        // Use a palette of colors as the background
        try {

            // Dithering smooths the gradient background; any failure, such as a null background,
            // is only logged.
            rlBackground.getBackground().setDither(true);

        } catch (Exception e){

            Log.e("MainActivityFragment", e.toString());
        }

        // Initialise LayoutParams
        lp = requireActivity().getWindow().getAttributes();
        originalBrightness = lp.screenBrightness;

        // Must exist before onResume, which parses hexValue with it.
        hexColor = new ColorConverter();

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Give value to the brightness progress level
                if (progress >= 0 && progress < 100) {

                    // Progress 0..99 maps to 1..100, so brightness is never 0. Example: progress
                    // 49 gives seekProgress 50 and brightness 0.5; other progress values are
                    // ignored.
                    setSeekProgress(progress + 1);
                    setBrightness((float) getSeekProgress() / 100);
                    // The window changes live only with full control on; otherwise the value is
                    // only kept for the lights screen and for saving.
                    if (control) setWindowBrightness(getBrightness());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setUpdateProgress(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Click on individual buttons
        switchButton.setOnClickListener(v -> {

            // Sound effect for bulb lighting
            if (sound) {
                switchPlayer.start();
            }

            // Access to next Lights activity
            cargarActivityLuces();
        });

        // The remaining buttons share onClick, which dispatches on the view id.
        sosButton.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        strobeButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        rgbButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        if (sound) {
            clickPlayer.start();
        }

            switch (v.getId()) {

                case R.id.btColor:

                    // True only when the color mode was not rgb. The first press after leaving RGB
                    // mode therefore shows the current preset, and later presses step to the next
                    // one.
                    numMode = !sModoColor.equals("rgb");

                    ivLedPresetColor.setImageResource(R.drawable.led_on);
                    ivLedRGBColor.setImageResource(R.drawable.led_off);
                    sModoColor = "preset";

                    cambiarColorFondo();


                    break;

                case R.id.btRGB:

                    // False when coming from preset mode, so the first press only switches to the
                    // stored RGB color; a second press while in rgb mode opens the RGB picker.
                    rgbMode = !sModoColor.equals("preset");

                    ivLedRGBColor.setImageResource(R.drawable.led_on);
                    ivLedPresetColor.setImageResource(R.drawable.led_off);

                    sModoColor = "rgb";
                    cargarActivityRGB();


                    break;

                case R.id.btMenu:

                    cargarActivityPreferences();

                    break;

                case R.id.btSOS:

                    // Pressing SOS while it is off turns it on and turns the strobe LED off;
                    // pressing it again returns to linterna. The strobe case below mirrors this.
                    if (!sTipoLuz.equals("sos")) {

                        ivLedSOS.setImageResource(R.drawable.led_on);

                        if (sTipoLuz.equals("estrobo"))
                            ivLedStrobe.setImageResource(R.drawable.led_off);

                        sTipoLuz = "sos";
                    } else {

                        ivLedSOS.setImageResource(R.drawable.led_off);
                        sTipoLuz = "linterna";
                    }

                    break;

                // A press cancels an active timer and resets its icon and seconds; with no timer
                // it opens the sleep screen to choose one.
                case R.id.btSleep:

                    // Temporizer button

                    if (finishApagado){
                        sleepButton.setImageResource(R.drawable.custom_bt_sleep);

                        finishApagado = false;
                        nSegundos = 0;
                    }
                    else{
                        cargarActivitySleep();
                    }

                    break;

                case R.id.btStrobe:

                    if (!sTipoLuz.equals("estrobo")) {

                        ivLedStrobe.setImageResource(R.drawable.led_on);

                        if (sTipoLuz.equals("sos"))
                            ivLedSOS.setImageResource(R.drawable.led_off);

                        sTipoLuz = "estrobo";
                    }
                    else {

                        ivLedStrobe.setImageResource(R.drawable.led_off);

                        sTipoLuz = "linterna";
                    }

                    break;   }

    }
    // Method to access Preferences activity

    private void cargarActivityPreferences() {

        Intent intent = new Intent(getActivity(), PrefActivityK.class);

        startActivity(intent);
    }
    /**
     * Sends the whole current light setup to the lights screen. Preset mode sends only the index;
     * any other mode sends the three RGB components.
     */
    private void cargarActivityLuces() {

        Intent intent = new Intent(getContext(), Lights.class);

        intent.putExtra("sTipoLuz",sTipoLuz);// Tipo de luz disponible Normal/Estrobo/SOS

        intent.putExtra("positionY", screenY);
        intent.putExtra("sModoColor", sModoColor);// Modo de color RGB o preset

        if (sModoColor.equals("preset"))
            intent.putExtra("nColorPreset", nColorPreset);// Color actual seleccionado
        else{
            intent.putExtra("valorR", red);
            intent.putExtra("valorG", green);
            intent.putExtra("valorB", blue);
        }

        intent.putExtra("fBrillo", brightness);// Nivel de brillo
        intent.putExtra("sonido", sound);// Efecto de sonido al encender la luz
        // The lights screen is launched for a result only while the timer is active, so a
        // sleepTaskCompleted reply is only awaited in that case.
        intent.putExtra("sleepTime", nSegundos);// El temporizador toma el 0 como valor inicial

        // El temporizador está activo
        if(finishApagado)
            startLightsForResult.launch(intent);
        else
            startActivity(intent);
    }

    // Step to the next preset color, wrapping around after the last one
    private void cambiarColorFondo() {
        // Example: preset 8 with numMode true becomes 9 and wraps to 0; with numMode false the
        // index stays as it is and is only repainted.
        if (numMode)
            nColorPreset++;
        if (nColorPreset > 8)
            nColorPreset = 0;
        updateBacklightColor();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every setting each time the fragment resumes, so changes made in the preferences
        // screen take effect on return; the defaults apply when a key is absent.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        sTipoLuz = sharedPrefs.getString("sTipoLuz","linterna");
        sound = sharedPrefs.getBoolean("cbSonido", true);
        sModoColor = sharedPrefs.getString("sModoColor","preset");
        brilloActivo = sharedPrefs.getBoolean("cbBrillo",true);
        control = sharedPrefs.getBoolean("cbFullBrightnessControl",true);
        nColorPreset = sharedPrefs.getInt("nColorPreset",0);
        hexValue = sharedPrefs.getString("hexValue","ff0000");


        // Components are recomputed from the saved hex so RGB mode shows the stored color.
        int arrRGB[] = hexColor.hexToRgb(hexValue);
        red = arrRGB[0];
        green = arrRGB[1];
        blue = arrRGB[2];

        updateLedIndicators();

        updateBacklightColor();

        // With the option off, the seek bar is hidden, brightness is held at 0 and the window
        // returns to its original brightness.
        if(!brilloActivo) {

            // Disable brightness element and background if disabled
            brightnessSeekBar.setVisibility(View.INVISIBLE);
            seekbarBackground.setVisibility(View.INVISIBLE);

            brightness =  0F;
            setWindowBrightness(originalBrightness);
        }
        else {

            // Enable brightness element and background if active
            brightnessSeekBar.setVisibility(View.VISIBLE);
            seekbarBackground.setVisibility(View.VISIBLE);

            // Brightness by default 1
            brightness  = (sharedPrefs.getFloat("fNivelBrillo", 1.0f));
            // Inverse of the seek bar mapping: brightness 0.5 gives progress round(50) - 1 = 49.
            // If the progress changes, onProgressChanged maps it back to 0.5.
            brightnessSeekBar.setProgress(Math.round(brightness*100)-1);

            if(control)
                setWindowBrightness (getBrightness());
            else
                setWindowBrightness(originalBrightness);
        }

        // The screen is kept on while the shutdown option is on, except on the one resume right
        // after a finished sleep task, which consumes sleepTaskCompleted so the screen may turn
        // off.
        boolean apagadoActivo = sharedPrefs.getBoolean("cbEApagado",true);

        if(apagadoActivo){
            // Shutdown preference active
            if(!sleepTaskCompleted)
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                sleepTaskCompleted = false;
        }
        else {
            // Do not turn off for the shutdown option
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

            // Pairs with releaseMediaPlayers in onStop, so the sound players exist only while the
            // fragment is visible.
            createMediaPlayers();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the current settings

         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("sModoColor", sModoColor);
        editor.putInt("nColorPreset", nColorPreset);
        editor.putString("sTipoLuz", sTipoLuz);
        editor.putString("sModoColor", sModoColor);
        editor.putBoolean("bright", bright);

        // Saved only when the option is on, so the 0 set by the disabled branch of onResume does
        // not replace the last saved level.
        if (brilloActivo)
            editor.putFloat("fNivelBrillo", brightness);

        editor.apply();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Let the screen turn off again and free the sound players
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseMediaPlayers();
    }

    private void createMediaPlayers() {
        // The null checks stop repeated onResume calls from creating extra players.
        if (clickPlayer == null)
            clickPlayer = MediaPlayer.create(getContext(), R.raw.click);
        if (switchPlayer == null)
            switchPlayer = MediaPlayer.create(getContext(), R.raw.apagador);
    }

    private void releaseMediaPlayers() {
        // Nulling the fields lets createMediaPlayers build new players on the next onResume.
        if (clickPlayer != null) {
            clickPlayer.release();
            clickPlayer = null;
        }
        if (switchPlayer != null) {
            switchPlayer.release();
            switchPlayer = null;
        }
    }

    private void captureScreenY() {
        int[] locations = new int[2];
        rlBrightness.getLocationOnScreen(locations);
        // Index 1 of getLocationOnScreen holds the y coordinate; it is read from a posted runnable
        // so that layout has already placed the bar.
        screenY = locations[1];
    }

    private void cargarActivityRGB() {
        if (rgbMode) {
            Intent intent = new Intent(getActivity(), RGBActivityK.class);
            intent.putExtra("rgb", key);
            intent.putExtra("hexValue", hexValue);
            startForResult.launch(intent);
        } else {
            updateBacklightColor();
        }
    }

    private void cargarActivitySleep() {
        Intent intent = new Intent(getActivity(), SleepActivityK.class);
        startSleepForResult.launch(intent);
    }

    /**
     * Turns on the LEDs that match the loaded light type and color mode; linterna turns on neither
     * the SOS nor the strobe LED.
     */
    private void updateLedIndicators() {
        if (sTipoLuz.equals("sos")) {
            ivLedSOS.setImageResource(R.drawable.led_on);
        } else if (sTipoLuz.equals("estrobo")) {
            ivLedStrobe.setImageResource(R.drawable.led_on);
        }

        if (sModoColor.equals("preset")) {
            ivLedPresetColor.setImageResource(R.drawable.led_on);
        } else {
            ivLedRGBColor.setImageResource(R.drawable.led_on);
        }
    }

    /**
     * Preset mode paints a fixed RGB triple for indices 1 to 7 and a drawable for 8, while any
     * other index, including 0, falls to the default of white. Any other mode paints the red,
     * green and blue fields.
     */
    private void updateBacklightColor() {
        if (sModoColor.equals("preset")) {
            switch (nColorPreset) {
                default:
                    ivBacklightColor.setBackgroundColor(Color.rgb(255,255,255));
                    break;
                case 1:
                    ivBacklightColor.setBackgroundColor(Color.rgb(255,0,0));
                    break;
                case 2:
                    ivBacklightColor.setBackgroundColor(Color.rgb(255,102,0));
                    break;
                case 3:
                    ivBacklightColor.setBackgroundColor(Color.rgb(255,255,0));
                    break;
                case 4:
                    ivBacklightColor.setBackgroundColor(Color.rgb(0,255,0));
                    break;
                case 5:
                    ivBacklightColor.setBackgroundColor(Color.rgb(0,255,255));
                    break;
                case 6:
                    ivBacklightColor.setBackgroundColor(Color.rgb(0,0,255));
                    break;
                case 7:
                    ivBacklightColor.setBackgroundColor(Color.rgb(255,0,255));
                    break;
                case 8:
                    ivBacklightColor.setBackgroundResource(R.drawable.color_frec_8);
                    break;
            }
        }
        else ivBacklightColor.setBackgroundColor(Color.rgb(red,green,blue));
    }

    public void setSeekProgress(int seekProgress) {
        this.seekProgress = seekProgress;
    }

    public int getSeekProgress() {
        return seekProgress;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setUpdateProgress(boolean updateProgress) {
        this.updateProgress = updateProgress;
    }

    // Method to configure the device's screen brightness
private void setWindowBrightness(float brightness) {
    // screenBrightness takes a 0 to 1 fraction; setAttributes must be called again because
    // changing the params object alone does not update the window.
    lp.screenBrightness = brightness;
    requireActivity().getWindow().setAttributes(lp);

}

}
