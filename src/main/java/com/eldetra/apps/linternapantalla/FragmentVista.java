/*
 * Drives the flashlight control screen. The brightness slider writes into the host window's
 * attributes. The chosen mode (lightType) and colour (colorIndex) live in fields, and pressing the
 * switch button launches Luces with them as extras. onResume reloads mode, sound and colour from
 * default shared preferences and redraws the LEDs and colour indicator. MainActivity writes
 * lightType and colorIndex back on stop, so values round-trip through the keys "sTipoLuz" and
 * "nColor". Clicks forwarded by MainActivity.setFuncion land in onControlClick, which toggles SOS
 * and strobe as mutually exclusive modes, cycles colours or opens the menu.
 */
package com.eldetra.apps.linternapantalla;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class FragmentVista extends Fragment {

    RelativeLayout secondaryLayout;
    RelativeLayout brightnessLayout;
    RelativeLayout backgroundLayout;
    ImageView ledSosImage;
    ImageView ledStrobeImage;
    ImageView logoImage;
    ImageView separatorImage;
    ImageView seekbarBackground;
    ImageView colorIndicator;
    ImageButton interruptorButton;
    ImageButton menuButton;
    ImageButton colorButton;
    ImageButton sosButton;
    ImageButton strobeButton;
    SeekBar brightnessBar;

    /**
     * Each sound method creates a fresh player per call; these fields only hold the latest one,
     * and every player releases itself when playback completes.
     */
    private MediaPlayer clickSound;
    private MediaPlayer offSound;

    /**
     * Shared window attributes object; a brightness change edits it and then must push it back
     * with setAttributes to take effect.
     */
    WindowManager.LayoutParams windowParams;
    int brightnessProgress = 0;
    int brightnessPercent = 0;

    // Otras variables
    float brightness = 0;
    /**
     * Holds "linterna", "sos" or "estrobo" as set by onControlClick, or the value loaded from
     * preferences in onResume.
     */
    String lightType = "";
    /**
     * Index 0..8 into the colour list shared with Luces.applyColor; 8 selects the random-colour
     * mode in Luces.
     */
    int colorIndex = 0;
    boolean soundEnabled = false;
    /**
     * Stays true until the user first touches the slider; only onActivityCreated reads it, forcing
     * full brightness (1) when the view is set up.
     */
    boolean autoBrightness = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_vista, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() only returns the view once onCreateView has
        // run.
        interruptorButton = getView().findViewById(R.id.btInterruptor);
        menuButton = getView().findViewById(R.id.btMenu);
        colorButton = getView().findViewById(R.id.btColor);
        sosButton = getView().findViewById(R.id.btSOS);
        strobeButton = getView().findViewById(R.id.btEstrobo);
        backgroundLayout = getView().findViewById(R.id.rlFondo);
        brightnessLayout = getView().findViewById(R.id.rlBrillo);
        secondaryLayout = getView().findViewById(R.id.rlFondo1);
        brightnessBar = getView().findViewById(R.id.sbBrillo);
        separatorImage = getView().findViewById(R.id.ivSeparador);
        logoImage = getView().findViewById(R.id.ivLogo);
        seekbarBackground = getView().findViewById(R.id.ivFondoSeekbar);
        ledSosImage = getView().findViewById(R.id.ivLedSOS);
        ledStrobeImage = getView().findViewById(R.id.ivLedEstrobo);
        colorIndicator = getView().findViewById(R.id.ivIndicador);

        // Obtenemos los parametros de la ventana principal
        windowParams = getActivity().getWindow().getAttributes();

        // Set before the listener is attached, so this initial position does not reach
        // onProgressChanged and brightness stays 0 until the user moves the slider.
        brightnessBar.setProgress(50);
        if(autoBrightness) {
            windowParams.screenBrightness = 1;
            getActivity().getWindow().setAttributes(windowParams);
        }

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessProgress = progress;

                // Only progress 0..50 changes brightness, mapped linearly onto 50..100 percent:
                // progress 20 gives 70, so screenBrightness 0.7. Higher positions leave the last
                // value in place.
                if(brightnessProgress >= 0 && brightnessProgress <= 50) {
                    brightnessPercent = brightnessProgress + 50;
                    brightness = brightnessPercent / 100f;

                    windowParams.screenBrightness = brightness;
                    getActivity().getWindow().setAttributes(windowParams);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the slider drops the forced full brightness for any later view creation
                // of this fragment.
                autoBrightness = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brightnessProgress = brightnessBar.getProgress();
            }
        });

        interruptorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sound starts before Luces is launched, and its player outlives the click
                // because it releases itself on completion.
                if (soundEnabled)
                    playOffSound();

                openLightsActivity();
            }
        });

    }

    private void openLightsActivity() {
        // Extra keys must match those Luces.onCreate reads. If the slider was never moved,
        // brightness is still 0, which Luces turns into full brightness.
        Intent launchIntent = new Intent(getActivity(), Luces.class);
        launchIntent.putExtra("sTipoLuz", lightType);
        launchIntent.putExtra("nColor", colorIndex);
        launchIntent.putExtra("fBrillo", brightness);
        launchIntent.putExtra("sonido", soundEnabled);
        startActivity(launchIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences savedLightSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults apply when nothing is saved yet: flashlight mode, sound on, white.
        lightType = savedLightSettings.getString("sTipoLuz", "linterna");
        soundEnabled = savedLightSettings.getBoolean("cbSonido", true);
        colorIndex = savedLightSettings.getInt("nColor", 0);

        // Runs after the fields are reloaded so the LEDs and indicator reflect the stored values.
        updateLedState();
        updateColorIndicator();

    }

    public void nextColor() {
        colorIndex++;

        // Wraps after the last entry: from 8 the increment gives 9, which resets to 0.
        if(colorIndex > 8) {
            colorIndex = 0;
        }

        updateColorIndicator();
    }

    private void updateLedState() {
        // Only switches the LED of the saved mode on; no branch here turns an LED off.
        if (lightType.equals("sos"))
            ledSosImage.setImageResource(R.drawable.led_on);
        else if (lightType.equals("estrobo"))
            ledStrobeImage.setImageResource(R.drawable.led_on);
    }

    /**
     * A new player per call lets repeated taps overlap; the completion listener frees each one.
     */
    private void playOffSound() {
        offSound = MediaPlayer.create(getActivity(), R.raw.apagador);
        offSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        offSound.start();
    }

    private void playClickSound() {
        clickSound = MediaPlayer.create(getActivity(), R.raw.click);
        clickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        clickSound.start();
    }

    public void onControlClick(View v) {
        if (soundEnabled) {
            playClickSound();
        }

        // The click sound has already played for every button, including the menu.
        switch (v.getId()) {
            case R.id.btColor:
                nextColor();
                break;
            case R.id.btSOS:
                // Entering SOS lights its LED and clears the strobe LED if strobe was active;
                // pressing SOS again while active returns to plain "linterna".
                if (!lightType.equals("sos")) {
                    ledSosImage.setImageResource(R.drawable.led_on);
                    if (lightType.equals("estrobo"))
                        ledStrobeImage.setImageResource(R.drawable.led_off);

                    lightType = "sos";
                } else {
                    ledSosImage.setImageResource(R.drawable.led_off);
                    lightType = "linterna";
                }
                break;
            case R.id.btEstrobo:
                // Mirror of the SOS case with the two LEDs swapped.
                if (!lightType.equals("estrobo")) {
                    ledStrobeImage.setImageResource(R.drawable.led_on);
                    if (lightType.equals("sos"))
                        ledSosImage.setImageResource(R.drawable.led_off);

                    lightType = "estrobo";
                } else {
                    ledStrobeImage.setImageResource(R.drawable.led_off);
                    lightType = "linterna";
                }
                break;
            case R.id.btMenu:
                ((MainActivity) getActivity()).mostrarMenu(v);
                break;
        }
    }

    public void updateColorIndicator() {

        // Order must match Luces.applyColor for 0..7; 8 shows the rainbow indicator and any value
        // outside 0..8 falls back to white.
        switch (colorIndex) {
            case 0:
                colorIndicator.setImageResource(R.drawable.ind_luz_blanco);
                break;
            case 1:
                colorIndicator.setImageResource(R.drawable.ind_luz_rojo);
                break;
            case 2:
                colorIndicator.setImageResource(R.drawable.ind_luz_naranja);
                break;
            case 3:
                colorIndicator.setImageResource(R.drawable.ind_luz_amarillo);
                break;
            case 4:
                colorIndicator.setImageResource(R.drawable.ind_luz_verde);
                break;
            case 5:
                colorIndicator.setImageResource(R.drawable.ind_luz_cyan);
                break;
            case 6:
                colorIndicator.setImageResource(R.drawable.ind_luz_azul);
                break;
            case 7:
                colorIndicator.setImageResource(R.drawable.ind_luz_magenta);
                break;
            case 8:
                colorIndicator.setImageResource(R.drawable.ind_luz_arcoiris);
                break;
            default:
                colorIndicator.setImageResource(R.drawable.ind_luz_blanco);
        }
    }
}
