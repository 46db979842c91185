/*
 * Fills the screen with colour as a flashlight, SOS beacon or strobe, using the mode, colour,
 * brightness and sound flag passed as extras from FragmentVista. onStart either paints a steady
 * colour or posts a Handler loop (strobeRunnable or sosRunnable) that calls toggleFlash on the
 * main thread, and onStop removes it through stopCallbacks. toggleFlash flips between colour and
 * black via the shared blinkPhase flag, which the loops read to pick their next delay. Strobe
 * on/off delays come from two seek bars, restored in onResume and saved in onStop; touching the
 * screen fades the controls and off button in and out.
 */
package com.eldetra.apps.linternapantalla;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

public class Luces extends Activity {
	
	MediaPlayer switchSound;
	
	/**
	 * Kept so the brightness value can be written back with setAttributes.
	 */
	WindowManager.LayoutParams windowParams;
	
	Intent launchIntent;
	
	RelativeLayout backgroundLayout;
	RelativeLayout seekbarLayout;
	private ImageButton offButton;
    ImageView seekbarBackgroundOn;
    ImageView seekbarBackgroundOff;
	SeekBar onSeekBar;
	SeekBar offSeekBar;
    TextView onSpeedText;
    TextView offSpeedText;
	
	/**
	 * Same 0..8 indexing as the fragment; 8 means random colours.
	 */
	private int colorIndex = 0;
	
	// Gestores de la frecuencia de los efectos de luces
	private int sosStep = 0;

    private int randomColor = 0;
    private int frameCounter = 0;
	/**
	 * Milliseconds the screen stays lit (onDelay) and dark (offDelay) in strobe mode; the starting
	 * 1000 equals what seek bar progress 0 produces.
	 */
	private int onDelay = 1000;
	private int offDelay = 1000;
    /**
     * Raw seek bar positions, persisted under nFrecuenciaOn and nFrecuenciaOff.
     */
    private int onProgress = 0;
    private int offProgress = 0;

    private float brightness = 0;

	private String lightType = "";

    /**
     * True means the next toggleFlash lights the screen; false means it blacks it out.
     */
    private boolean blinkPhase = true;
	private boolean strobeVisible = false;
    private boolean soundEnabled = false;

	/**
	 * Both handlers are created with the activity on the main thread, so their runnables touch
	 * views on the UI thread.
	 */
	private Handler strobeHandler = new Handler();
	private Handler sosHandler = new Handler();
	
	private Runnable strobeRunnable = new Runnable() {
		@Override 
		public void run() { 
			// toggleFlash has just flipped blinkPhase: false means the screen is now lit, so wait
			// onDelay; true means it went dark, so wait offDelay. With colour 8 in linterna mode
			// blinkPhase never changes, so every tick waits offDelay.
			toggleFlash();
			if (!blinkPhase)
				strobeHandler.postDelayed(strobeRunnable, onDelay);
			else
				strobeHandler.postDelayed(strobeRunnable, offDelay);
		}
	};
	private Runnable sosRunnable = new Runnable() {
		@Override 
		public void run() { 
			toggleFlash();
			// Steps 0, 2, 4 and 12, 14, 16 stay lit 200 ms (short flashes); 6, 8, 10 stay lit 700
			// ms (long flashes); other odd steps are 300 ms gaps. Step 17 darkens, waits 700 ms
			// and resets to 0, giving three short, three long, three short per cycle.
			if (sosStep == 0 || sosStep == 2 || sosStep == 4 || sosStep == 12 || sosStep == 14 || sosStep == 16) {
				sosStep++;
				sosHandler.postDelayed(sosRunnable, 200);
			} else if (sosStep == 6 || sosStep == 8 || sosStep == 10 || sosStep == 17) {
				if (sosStep == 17)
					sosStep = 0;
				else
					sosStep++;
				sosHandler.postDelayed(sosRunnable, 700);
			} else {
				sosStep++;
				sosHandler.postDelayed(sosRunnable, 300);
			}
		}
	};
	
	public void toggleFlash() {

        // Colours 0..7 alternate between the chosen colour and black on each call.
        if(colorIndex!=8) {
            if (blinkPhase) {
                applyColor(colorIndex);
                blinkPhase = false;
            } else {
                backgroundLayout.setBackgroundColor(Color.BLACK);
                blinkPhase = true;
            }
        } else {
            // Colour 8 picks a new value in 1..7 on every call, so white (0) never appears.
            Random generator = new Random();
            randomColor = generator.nextInt(7)+1;

            // In linterna mode the colour changes every tick with no black phase, and blinkPhase
            // is left untouched.
            if(lightType.equals("linterna")) {
                applyColor(randomColor);
            } else {

                if (blinkPhase){
                    applyColor(randomColor);
                    blinkPhase = false;
                } else {
                    backgroundLayout.setBackgroundColor(Color.BLACK);
                    blinkPhase = true;
                }

            }
        }
	}

	/**
	 * Public with a View parameter so it can be bound as a click handler; finishing runs onPause
	 * and onStop, which play the sound and stop the loops.
	 */
	public void apagarLuces(View v) {
		finish();
	}

    /**
     * Indices match FragmentVista.updateColorIndicator; 2 is a custom orange, and anything outside
     * 0..7, including 8, paints white.
     */
    private void applyColor(int index) {
        switch (index) {
            case 0:
                backgroundLayout.setBackgroundColor(Color.WHITE);
                break;
            case 1:
                backgroundLayout.setBackgroundColor(Color.RED);
                break;
            case 2:
                backgroundLayout.setBackgroundColor(Color.rgb(255, 102, 0));
                break;
            case 3:
                backgroundLayout.setBackgroundColor(Color.YELLOW);
                break;
            case 4:
                backgroundLayout.setBackgroundColor(Color.GREEN);
                break;
            case 5:
                backgroundLayout.setBackgroundColor(Color.CYAN);
                break;
            case 6:
                backgroundLayout.setBackgroundColor(Color.BLUE);
                break;
            case 7:
                backgroundLayout.setBackgroundColor(Color.MAGENTA);
                break;
            default:
                backgroundLayout.setBackgroundColor(Color.WHITE);
                break;
        }
    }

    /**
     * This removes only the runnable that matches the current lightType. In linterna mode the
     * strobe runnable runs the random colours.
     */
    private void stopCallbacks() {
        if (lightType.equals("estrobo") || lightType.equals("linterna"))
            strobeHandler.removeCallbacks(strobeRunnable);

        if (lightType.equals("sos"))
            sosHandler.removeCallbacks(sosRunnable);
    }

    private void updateVisibility() {
        // Strobe mode shows the speed controls and records that they are shown; other modes hide
        // them only while strobeVisible is false. The trailing fade-out then leaves the overlay
        // hidden until the screen is touched.
        if (lightType.equals("estrobo")) {
            onSeekBar.setVisibility(View.VISIBLE);
            offSeekBar.setVisibility(View.VISIBLE);
            seekbarBackgroundOn.setVisibility(View.VISIBLE);
            seekbarBackgroundOff.setVisibility(View.VISIBLE);
            onSpeedText.setVisibility(View.VISIBLE);
            offSpeedText.setVisibility(View.VISIBLE);
            strobeVisible = true;
        } else if (!strobeVisible) {
            onSeekBar.setVisibility(View.INVISIBLE);
            offSeekBar.setVisibility(View.INVISIBLE);
            seekbarBackgroundOn.setVisibility(View.INVISIBLE);
            seekbarBackgroundOff.setVisibility(View.INVISIBLE);
            onSpeedText.setVisibility(View.INVISIBLE);
            offSpeedText.setVisibility(View.INVISIBLE);
            strobeVisible = false;
        }

        animateIndicators('d');
    }

	private void animateIndicators(char animationType) {
		// 'a' fades the overlay in and any other character fades it out; strobe-only controls are
		// animated only in strobe mode, the off button in every mode.
		if (animationType == 'a') {
			if (lightType.equals("estrobo")) {
				Animation appearStrobeIndicators = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.aparecer);		
				seekbarLayout.startAnimation(appearStrobeIndicators);
				appearStrobeIndicators.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation appearAnimation) {
						// Made visible as the fade-in starts so it is seen; the off button instead
						// becomes visible only when its animation ends.
						seekbarLayout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation appearAnimation) {}
					@Override
					public void onAnimationEnd(Animation appearAnimation) {}
				});

                // One animation instance is shared by both speed labels so they fade together.
                Animation appearTextSpeed = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.aparecer);
                appearTextSpeed.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation appearAnimation) {
                        onSpeedText.setVisibility(View.VISIBLE);
                        offSpeedText.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation appearAnimation) {}
                    @Override
                    public void onAnimationEnd(Animation appearAnimation) {}
                });

                onSpeedText.startAnimation(appearTextSpeed);
                offSpeedText.startAnimation(appearTextSpeed);
			}

			Animation appearOff = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.aparecer);
			appearOff.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation appearAnimation) {}
				@Override
				public void onAnimationRepeat(Animation appearAnimation) {}
				@Override
				public void onAnimationEnd(Animation appearAnimation) {
					offButton.setVisibility(View.VISIBLE);
				}
			});
			offButton.startAnimation(appearOff);

		} else {

			if (lightType.equals("estrobo")) {
				Animation disappearStrobeIndicators = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.desvanecer);
				seekbarLayout.startAnimation(disappearStrobeIndicators);
				disappearStrobeIndicators.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation disappearAnimation) {

					}
					@Override
					public void onAnimationRepeat(Animation disappearAnimation) {}
					@Override
					public void onAnimationEnd(Animation disappearAnimation) {
						// Set to GONE only at the end so the fade-out stays visible while it runs.
						seekbarLayout.setVisibility(View.GONE);
					}
				});

                Animation hideTextSpeed = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.desvanecer);
                hideTextSpeed.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation disappearAnimation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation disappearAnimation) {}
                    @Override
                    public void onAnimationEnd(Animation disappearAnimation) {
                        onSpeedText.setVisibility(View.INVISIBLE);
                        offSpeedText.setVisibility(View.INVISIBLE);
                    }
                });

                onSpeedText.startAnimation(hideTextSpeed);
                offSpeedText.startAnimation(hideTextSpeed);
			}

			Animation disappearOff = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.desvanecer);
			disappearOff.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation disappearAnimation) {}
				@Override
				public void onAnimationRepeat(Animation disappearAnimation) {}
				@Override
				public void onAnimationEnd(Animation disappearAnimation) {
					// Hidden once faded so the off button stays out of view until the next touch.
					offButton.setVisibility(View.INVISIBLE);
				}
			});
			offButton.startAnimation(disappearOff);
		}
	}

    private void playSwitchSound() {
        // Same self-releasing one-shot player pattern as in FragmentVista.
        switchSound = MediaPlayer.create(Luces.this, R.raw.apagador);
        switchSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        switchSound.start();
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; keep-screen-on holds the
		// display lit while the light is showing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_luces);
		
		launchIntent = getIntent();
		// Extra keys mirror FragmentVista.openLightsActivity.
		lightType = launchIntent.getStringExtra("sTipoLuz");
		colorIndex = launchIntent.getIntExtra("nColor", 0);
        brightness = launchIntent.getFloatExtra("fBrillo", 0);
        soundEnabled = launchIntent.getBooleanExtra("sonido", false);
		
		backgroundLayout = findViewById(R.id.rlLuces);
		seekbarLayout = findViewById(R.id.rlSeekbars);
		onSeekBar = findViewById(R.id.sbEstroboOn);
		offSeekBar = findViewById(R.id.sbEstroboOff);
        seekbarBackgroundOn = findViewById(R.id.ivFondoSeekbar);
        seekbarBackgroundOff = findViewById(R.id.ivFondoSeekbarOff);
        onSpeedText = findViewById(R.id.tvVelocidadOn);
        offSpeedText = findViewById(R.id.tvVelocidadOff);
		offButton = findViewById(R.id.btOff);

        windowParams = getWindow().getAttributes();
        // 0 arrives when the fragment slider was never moved or the extra is absent, and is
        // treated as full brightness.
        if(brightness == 0)
            brightness = 1;

        windowParams.screenBrightness = brightness;
        getWindow().setAttributes(windowParams);

        onSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
                animateIndicators('a');
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                animateIndicators('d');
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 30 gives 1000 - 300 = 700 ms lit; a higher progress means a shorter
				// phase and a faster strobe.
				onDelay = 1000 - (progress*10);
                onSpeedText.setText("ON:  "+(1000-(progress*10))+" ms");
                // Raw progress is kept so onStop can save it.
                onProgress = progress;
			}
		});

        offSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                animateIndicators('a');
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                animateIndicators('d');
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                offDelay = 1000 - (progress*10);
                offSpeedText.setText("OFF:  "+(1000-(progress*10))+" ms");
                offProgress = progress;
            }
        });
		
		backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The overlay shows while a finger is down and fades on lift; returning true
				// consumes ACTION_DOWN so the matching ACTION_UP is delivered here.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					animateIndicators('a');
					break;
				case MotionEvent.ACTION_UP:
					animateIndicators('d');
					break;
				}
				return true;
			}
		});
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Plays whenever the activity pauses, including on exit through the off button.
        if(soundEnabled)
            playSwitchSound();
    }

    protected void onResume() {
        super.onResume();

        // Only strobe mode restores speeds. setProgress fires the listeners when the value
        // changes, recomputing onDelay, offDelay and labels; with nothing saved the current values
        // are kept.
        if(lightType.equals("estrobo")) {
            SharedPreferences strobeFrequency = PreferenceManager.getDefaultSharedPreferences(this);
            onProgress = strobeFrequency.getInt("nFrecuenciaOn", onProgress);
            offProgress = strobeFrequency.getInt("nFrecuenciaOff", offProgress);

            onSeekBar.setProgress(onProgress);
            offSeekBar.setProgress(offProgress);
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs before onResume, so a loop posted here may see delays change a moment
		// later; each tick reads the current onDelay and offDelay.
		updateVisibility();

        // Steady colour unless index 8, which starts from black and runs the random-colour loop
        // after 300 ms.
        if(lightType.equals("linterna")) {
            if(colorIndex!=8) {
                applyColor(colorIndex);
            } else {
                backgroundLayout.setBackgroundColor(Color.BLACK);
                strobeHandler.postDelayed(strobeRunnable, 300);
            }
        } else {
            // Blinking modes start from black, with the first toggle posted 300 ms later.
            backgroundLayout.setBackgroundColor(Color.BLACK);

            if (lightType.equals("estrobo"))
                strobeHandler.postDelayed(strobeRunnable, 300);
            if (lightType.equals("sos"))
                sosHandler.postDelayed(sosRunnable, 300);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        // The loops posted in onStart stop here, so a pause alone leaves them running.
        stopCallbacks();

        // Only strobe speeds are saved; commit writes synchronously before the activity stops.
        if(lightType.equals("estrobo")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("nFrecuenciaOn", onProgress);
            editor.putInt("nFrecuenciaOff", offProgress);
            editor.commit();
        }
	}
}
