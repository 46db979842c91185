/*
 * Runs a full-screen light whose behaviour comes from intent extras: a steady or colour-cycling
 * flashlight, a strobe, or an SOS pattern, which a minute-based sleep timer can end. onCreate
 * reads the extras and wires seek bars for brightness, strobe on/off delays and colour-cycle
 * speed. onResume restores those settings from default shared preferences, and onStop writes them
 * back. onStart starts the loop for the light type; each loop is a Runnable reposted on a
 * main-looper Handler. All loops share needsColorRefresh and strobeStep through updateFlashFrame,
 * which alternates colour and black frames or chains ValueAnimator transitions, while touches and
 * seek-bar drags fade the control overlay in and out.
 */
package com.eldetra.apps.linternapantalla

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * Returns RESULT_OK with a sleepTaskCompleted extra only when it was started with a positive
 * sleepTime.
 */
class Lights : AppCompatActivity() {

    private lateinit
    var lightsLayout: RelativeLayout
    private lateinit var seekbarsLayout:    LinearLayout
    private lateinit var seekStrobeOn:      SeekBar
    private lateinit var seekStrobeOff:     SeekBar
    private lateinit var seekRgbSpeed:      SeekBar
    private lateinit var seekBrightness:    SeekBar
    
    private lateinit var strobeOnLayout:    RelativeLayout
    private lateinit var strobeOffLayout:   RelativeLayout
    private lateinit var brightnessLayout:  RelativeLayout
    private lateinit var rgbSpeedLayout:    RelativeLayout

    private lateinit var offButton:         ImageButton

    private lateinit var speedOnText:       TextView
    private lateinit var speedOffText:      TextView
    private lateinit var rgbSpeedText:      TextView

    private lateinit var uiControlLayout:   RelativeLayout
    private lateinit var sleepTextLayout:   LinearLayout

    private lateinit var windowLayoutParams: WindowManager.LayoutParams

    /**
     * Custom colour used when colorMode is not "preset"; it stays white (255, 255, 255) unless the
     * extras supply valorR, valorG and valorB.
     */
    private var red = 255
    private var green = 255
    private var blue = 255
    private var soundEnabled = false

    /**
     * Strobe delays in ms, derived by setStrobeSpeedText as 10 * (100 - progress); the 1000
     * defaults match progress 0.
     */
    private var strobeOnMs = 1000
    private var strobeOffMs = 1000
    private var strobeOnProgress = 0
    private var strobeOffProgress = 0

    /**
     * Duration of each colour-cycle transition, 250 * (80 - progress); the default progress 68
     * gives 250 * 12 = 3000 ms once setRgbSpeed runs.
     */
    private var rgbSpeedMs = 0
    private var rgbSpeedProgress = 68

    /**
     * brightness is the current window level (0.01..1), or 0 when the brightness option is off.
     * originalBrightness is the starting level that exitLights compares against. savedBrightness
     * is the window level before this activity changed it.
     */
    private var brightness = 0f
    private var originalBrightness = 0f
    private var savedBrightness = 0f

    private var colorMode = ""
    /**
     * Preset 8 selects colour cycling instead of one fixed colour. sosStep walks the 18-step SOS
     * pattern, and strobeStep is the colour index 1..7 used while cycling.
     */
    private var colorPreset = 0
    private var sosStep = 0
    private var strobeStep = 0
    private var lightType = ""
    /**
     * Minutes still to show on the sleep timer; sleepRunnable decrements it once per minute.
     */
    private var sleepTimeLeft = 0

    private lateinit var colorAnimator: ValueAnimator
    private var mediaPlayer: MediaPlayer? = null

    private  var hasSleepTimer = false
    /**
     * True when the next flash frame must draw the colour and false when it must draw black.
     * updateFlashFrame flips it on each non-cycling frame, and the strobe and SOS loops read it to
     * pick the next delay.
     */
    private  var needsColorRefresh = true
    private  var controlsVisible = true
    private  var sleepTaskCompleted = false

   

    /**
     * Every handler here uses the main looper, so the runnables update views on the UI thread.
     */
    val sleepHandler: Handler = Handler(Looper.getMainLooper())
    private val sleepRunnable = object : Runnable {
        override fun run() {
            // Runs once at start and then every 60000 ms. With sleepTimeLeft 2 it shows 2, then 1,
            // then 0, and it exits on that third run, about two minutes after starting.
            val nMinutosRestantes = sleepTimeLeft

            // The remaining-minutes label is taken to be the second child of the sleep text
            // layout.
            val tvTiempo = sleepTextLayout.getChildAt(1) as TextView
            tvTiempo.text = getString(R.string.sleepTimer_activityLuces_info_timeRemainig, nMinutosRestantes)
            
            if (nMinutosRestantes == 0) {
                // Set before exitLights so the result extra reports that the timer, not the off
                // button, ended the screen.
                sleepTaskCompleted = true
                exitLights()
            }
            else {
                sleepTimeLeft -= 1
                sleepHandler.postDelayed(this, 60000)
            }
        }
    }

    val fadeHandler = Handler(Looper.getMainLooper())
    /**
     * Advances one colour-cycle transition; the animator's end listener reposts it, which keeps
     * the cycle going.
     */
    val flashRunnable = Runnable { stepStrobe() }

    val strobeHandler = Handler(Looper.getMainLooper())
    private val strobeRunnable = object : Runnable {
        override fun run() {
            // After this call needsColorRefresh is true if black was just drawn, so the wait is
            // the off time, and false if colour was drawn, so the wait is the on time.
            updateFlashFrame()

            if (needsColorRefresh) {
                strobeHandler.postDelayed(this, strobeOffMs.toLong())
            }
            else {
                // The colour index moves only after a colour frame, so with preset 8 each of the
                // seven colours gets one full on/off cycle.
                strobeStep = if (strobeStep == 7) 1 else strobeStep + 1
                strobeHandler.postDelayed(this, strobeOnMs.toLong())
            }
        }
    }

    val sosHandler = Handler(Looper.getMainLooper())
    private val sosRunnable = object : Runnable {
        override fun run() {
            updateFlashFrame()

            val delay: Long

            // With preset 8 the colour index advances after each colour frame, so successive SOS
            // flashes step through the seven colours.
            if (!needsColorRefresh && colorPreset == 8) {
                strobeStep = if (strobeStep < 7) strobeStep + 1 else 1
            }

            // With needsColorRefresh true at step 0, even steps draw colour and odd steps draw
            // black. Colour at 0, 2, 4 and 12, 14, 16 lasts 200 ms and at 6, 8, 10 lasts 700 ms.
            // Gaps last 300 ms, except the black frame at 17, which lasts 700 ms before the
            // sequence restarts at 0: three short, three long, three short.
            if (sosStep == 0 || sosStep == 2 || sosStep == 4 || sosStep == 12 || sosStep == 14 || sosStep == 16) {
                sosStep += 1
                delay = 200
            }
            else if (sosStep == 6 || sosStep == 8 || sosStep == 10 || sosStep == 17) {
                sosStep = if (sosStep == 17) 0 else sosStep + 1
                delay = 700
            }
            else {
                sosStep += 1
                delay = 300
            }

            sosHandler.postDelayed(this, delay)
        }
    }

    /**
     * Writes the level into the cached attributes and reassigns them, because changing the
     * LayoutParams object alone does not reach the window; windowLayoutParams must already be set
     * in onCreate.
     */
    private fun setScreenBrightness(fNivelBrillo: Float) {
        windowLayoutParams.screenBrightness = fNivelBrillo
        window.attributes = windowLayoutParams
    }

    // In preset mode the background takes the color of the given preset, otherwise the custom RGB color
    private fun setBackgroundColor(preset: Int) {
        if (colorMode == "preset") {
            lightsLayout.setBackgroundColor(when (preset) {
                1 ->    Color.RED
                // Orange, the same value colorForPreset uses for preset 2, so both mappings agree.
                2 ->    Color.rgb(255, 102, 0)
                3 ->    Color.YELLOW
                4 ->    Color.GREEN
                5 ->    Color.CYAN
                6 ->    Color.BLUE
                7 ->    Color.MAGENTA
                else -> Color.WHITE
            })
        }
        else {
            lightsLayout.setBackgroundColor(Color.rgb(red, green, blue))
        }
    }

    /**
     * Places the seek-bar panel at the vertical offset passed as positionY, or 0 when that extra
     * is absent.
     */
    private fun setSeekbarsPosition(nPosicionY: Int) {
        seekbarsLayout.y = nPosicionY.toFloat()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_lights)
        screenFullscreen()

        // The extras bundle and both strings are required; if any of them is missing, the non-null
        // assertions throw here.
        val extras = intent.extras!!

        lightType = extras.getString("sTipoLuz")!!
        colorMode = extras.getString("sModoColor")!!

        // Any positive minute count makes exitLights return a result; 0 means no timer.
        sleepTimeLeft = extras.getInt("sleepTime", 0)
        if (sleepTimeLeft > 0) {
            hasSleepTimer = true
        }

        if (colorMode == "preset") {
            colorPreset = extras.getInt("nColorPreset", 0)
        }
        else {
            red = extras.getInt("valorR", 255)
            green = extras.getInt("valorG", 255)
            blue = extras.getInt("valorB", 255)
        }

        brightness = extras.getFloat("fBrillo", 0f)
        soundEnabled = extras.getBoolean("sonido", false)

        lightsLayout = findViewById(R.id.rlLights)
        seekbarsLayout = findViewById(R.id.rlSeekbars)
        seekStrobeOn = findViewById(R.id.sbStrobeOn)
        seekStrobeOff = findViewById(R.id.sbStrobeOff)
        seekRgbSpeed = findViewById(R.id.sbRGBSpeed)
        seekBrightness = findViewById(R.id.sbBrightness)
        brightnessLayout = findViewById(R.id.rlBrightness)
        rgbSpeedLayout = findViewById(R.id.rlRGBSpeed)
        strobeOnLayout = findViewById(R.id.rlStrobeON)
        strobeOffLayout = findViewById(R.id.rlStrobeOFF)
        speedOnText = findViewById(R.id.tvSpeedOn)
        speedOffText = findViewById(R.id.tvSpeedOff)
        rgbSpeedText = findViewById(R.id.tvRGBSpeed)
        offButton = findViewById(R.id.btOff)
        sleepTextLayout = findViewById(R.id.llSleepText)
        uiControlLayout = findViewById(R.id.rlUIControl)

        windowLayoutParams = window.attributes

        // An absent or zero fBrillo starts the screen at full brightness.
        if (brightness == 0f) {
            brightness = 1f
        }

        originalBrightness = brightness
        // Captured before the first change so onResume can restore the window level when the
        // brightness option is off.
        savedBrightness = windowLayoutParams.screenBrightness
        setScreenBrightness(brightness)

        /** listeners and Click events */
        seekBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps progress 0..99 to 0.01..1.0 and never to 0; progress 49 gives 50 / 100 =
                // 0.5. Any other progress is ignored.
                if (progress >= 0 && progress < 100) {
                    brightness = (progress + 1).toFloat() / 100
                    setScreenBrightness(brightness)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Fades the overlay in while dragging and out on release, the same way a
                // background touch does.
                fadeOverlay('a')
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {

                fadeOverlay('d')
            }
        })

        seekStrobeOn.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The raw progress is kept so onStop can persist it; setStrobeSpeedText derives
                // the actual delay.
                strobeOnProgress = progress
                setStrobeSpeedText('1', progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('a')
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('d')
            }
        })

        seekStrobeOff.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                strobeOffProgress = progress
                setStrobeSpeedText('0', progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('a')
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('d')
            }
        })

        seekRgbSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // setRgbSpeed also retimes the running transition, so a drag changes the current
                // blend right away.
                rgbSpeedProgress = progress
                setRgbSpeed(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('a')
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                fadeOverlay('d')
            }
        })

        // Any touch on the light area shows the controls while the finger is down.
        lightsLayout.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            onBackgroundTouch(view, motionEvent)
        }

        offButton.setOnClickListener { view: View ->
            onOffClick(view)
        }

        /** End of listeners and Click events */
        setSeekbarsPosition(extras.getInt("positionY", 0))

    } //END-onCreate

   

    /**
     * Plays the sound when the activity leaves the foreground. This relies on onResume having
     * created the player first; onStop releases it afterwards.
     */
    override fun onPause() {
        super.onPause()
        if (soundEnabled) {
            mediaPlayer!!.start()
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // cbBrillo defaults to true, so the brightness control shows unless it was turned off.
        val brillo = prefs.getBoolean("cbBrillo", true)

        if (lightType == "estrobo") {
            // A stored progress wins, and the in-memory value is only the fallback when nothing
            // was saved.
            strobeOnProgress = prefs.getInt("nFrecuenciaOn", strobeOnProgress)
            strobeOffProgress = prefs.getInt("nFrecuenciaOff", strobeOffProgress)

            seekStrobeOn.progress = strobeOnProgress
            seekStrobeOff.progress = strobeOffProgress

            // Setting a progress equal to the bar's current one does not call onProgressChanged. A
            // stored 0 could therefore leave the delay and label unset, so the text is computed
            // directly.
            if (strobeOnProgress == 0) {
                setStrobeSpeedText('1', strobeOnProgress)
            }
            if (strobeOffProgress == 0) {
                setStrobeSpeedText('0', strobeOffProgress)
            }
        }
        else if(lightType == "linterna" && colorPreset == 8) {
            rgbSpeedProgress = prefs.getInt("rgbSpeedProgress", rgbSpeedProgress)
            seekRgbSpeed.progress = rgbSpeedProgress

            // Same reason as for the strobe bars: a progress of 0 may not trigger the listener, so
            // the speed is applied directly.
            if (rgbSpeedProgress == 0) {
                setRgbSpeed(rgbSpeedProgress)
            }
        }

        if (!brillo) {
            // 0 marks the option as off, which also keeps exitLights from saving a level.
            brightness = 0f
            setScreenBrightness(savedBrightness)
            brightnessLayout.visibility = View.GONE
        }
        else {
            // The saved level replaces the one from the intent, and the bar gets the inverse
            // mapping: 0.5 gives round(50) - 1 = 49. If the bar moves, its listener recomputes
            // brightness from the rounded progress.
            brightness = prefs.getFloat("fNivelBrillo", 1f)
            seekBrightness.progress = Math.round(brightness * 100) - 1

            setScreenBrightness(brightness)
        }

        // The player is created here so that onPause has one to play.
        initMediaPlayer()
    } //END-Override-fun onResume()

    override fun onStart() {
        super.onStart()

        // Removes controls that do not apply before any loop starts drawing.
        hideControls()

        if (lightType == "linterna") {
            if (colorPreset != 8) {
                // Fades from black to the chosen colour over 2000 ms; the end listener posts
                // nothing because colorPreset is not 8.
                val colorPantalla = colorForPreset(10)

                val colorRgb = if (colorMode == "preset") {
                    colorForPreset(colorPreset)
                }
                else {
                    Color.rgb(red, green, blue)
                }

                startColorTransition(colorPantalla, colorRgb, 2000)
            }
            else { // De lo contrario se trata del preset de "rgb rapido"
                // Starting at 2 makes the first transition red to orange; later steps wrap from 7
                // to 1, so the cycle ends with magenta to red.
                strobeStep = 2
                startFlashLoop()
            }
        }
        else {
            // Strobe and SOS start from black; their loop then draws colour first while
            // needsColorRefresh is true.
            lightsLayout.setBackgroundColor(Color.BLACK)
            if (lightType == "estrobo") {
                strobeStep = 1
                startStrobeLoop()
            }
            if (lightType == "sos") {
                strobeStep = 1
                startSosLoop()
            }
        }

        // Starts the timer whenever minutes remain; its first run shows the count at once.
        if (sleepTimeLeft != 0) {
            startSleepTimer()
        }

        else {
            sleepTextLayout.visibility = View.GONE
        }
    } //END-Override-fun onStart()

    override fun onStop() {
        super.onStop()

        if (lightType == "estrobo") {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

            // Only the raw progress values are stored; onResume turns them back into delays.
            editor.putInt("nFrecuenciaOn", strobeOnProgress)
            editor.putInt("nFrecuenciaOff", strobeOffProgress)
            editor.apply()
        }

        else if(lightType == "linterna" && colorPreset == 8) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putInt("rgbSpeedProgress", rgbSpeedProgress)
            editor.apply()
        }

        // Stops the loops and timer first, then frees the player created in onResume.
        stopAnimations()
        releaseMediaPlayer()
    } //END-Override-fun onStop()

    /**
     * Overlay visibility follows the fade: it is shown as a fade-in starts and hidden once a
     * fade-out ends, so the controls stay visible while they fade.
     */
    private inner class FadeListener(private val tipo: Char): Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            if (tipo == 'a') { //Lo cargo en el método "onCreate".
                uiControlLayout.visibility = View.VISIBLE
            }
        } //END-override-fun onAnimationStart(Animation)

        override fun onAnimationEnd(animation: Animation) {
            if (tipo == 'd') {
                uiControlLayout.visibility = View.INVISIBLE
            }
        }
        override fun onAnimationRepeat(animation: Animation) {
        }
    } //END-private inner class FadeListener: AnimationListener

    /**
     * Changes only the current transition; later transitions take rgbSpeedMs when they are
     * created.
     */
    private fun setTransitionDuration(duracion: Int) {
        colorAnimator.duration = duracion.toLong()
    }

    fun setRgbSpeed(progress: Int) {
        // Progress 68 gives 250 * 12 = 3000 ms and progress 76 gives 1000 ms, so a higher progress
        // means a faster cycle.
        rgbSpeedMs = 250 * (80 - progress)
        rgbSpeedText.text = getString(R.string.rgbMode_speed_text, rgbSpeedMs)

        // The listener can run before any transition has created the animator, and reading an
        // uninitialized lateinit property throws.
        if (this::colorAnimator.isInitialized) {
            setTransitionDuration(rgbSpeedMs)
        }
    }

    fun exitLights() {
        // Only a timed session returns a result; sleepTaskCompleted stays false when the off
        // button ended it.
        if (hasSleepTimer) {
            val returnIntent = Intent()
            returnIntent.putExtra("sleepTaskCompleted", sleepTaskCompleted)
            setResult(RESULT_OK, returnIntent)
        }
        // Only a level that differs from the starting one is written back. 0 marks the brightness
        // option as off (onResume), and as in MainFragment it never overwrites the user's level.
        if (brightness != originalBrightness && brightness != 0f) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

            editor.putFloat("fNivelBrillo", brightness)
            editor.apply()
        }

        finish()
    }

    private fun onOffClick(view: View) {
        exitLights()
    }

    /**
     * Returns true so the ACTION_DOWN is consumed and the matching ACTION_UP reaches this listener
     * to fade the overlay out.
     */
    private fun onBackgroundTouch(view: View, event: MotionEvent): Boolean {

        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                fadeOverlay('a')
            }
            MotionEvent.ACTION_UP -> {
                fadeOverlay('d')
            }
        }
        return true
    }

    //<editor-fold desc="* Métodos para la animación de colores.">
    private fun initMediaPlayer() {
        // Created only once per resume cycle; releaseMediaPlayer nulls it, so the next onResume
        // builds a new one.
        if(mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.apagador)
        }
    }

    private fun fadeOverlay(tipo: Char) {

        // 'a' fades in; any other character fades out.
        val animResId = if (tipo == 'a') R.anim.aparecer else R.anim.desvanecer

        val fade = AnimationUtils.loadAnimation (
            applicationContext, animResId
        )

        fade.apply {
            // Each animation gets a fresh listener carrying its direction, which decides the
            // visibility change.
            setAnimationListener(FadeListener(tipo))
        }

        uiControlLayout.startAnimation(fade)
    }

    private fun startColorTransition(startColor: Int, endColor: Int, duration: Int) {
        // ofArgb exists from API 21; older versions blend the same int colours with an
        // ArgbEvaluator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAnimator = ValueAnimator.ofArgb(startColor, endColor)
        }
        else {
            colorAnimator = ValueAnimator()
            colorAnimator.setIntValues(startColor, endColor)
            colorAnimator.setEvaluator(ArgbEvaluator())
        }

        // Each animation frame paints the interpolated colour onto the background.
        colorAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
            updateBackground(
                valueAnimator
            )
        }
        colorAnimator.setDuration(duration.toLong())
        // Each new animator gets its own end listener. With preset 8 it posts flashRunnable, so
        // every finished transition starts the next one and chains the cycle.
        colorAnimator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (colorPreset == 8) {
                    fadeHandler.post(flashRunnable)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        colorAnimator.start()
    } //END-private fun startColorTransition

    private fun updateBackground(animation: ValueAnimator) {
        // Both creation paths animate ARGB ints, so the value casts to Int.
        val color = animation.animatedValue as Int

        lightsLayout.setBackgroundColor(color)
    } //END-private fun updateBackground(ValueAnimator)

    /**
     * Builds the transition for the current index, then advances it with 7 wrapping to 1, so the
     * next run blends from this colour to the next.
     */
    private fun stepStrobe() {
        updateFlashFrame()
        strobeStep = if (strobeStep == 7) 1 else strobeStep + 1
    } //END-private fun stepStrobe()

    fun setStrobeSpeedText(porcion: Char, progreso: Int) {
        if (porcion == '1') {
            // Progress 0 gives 1000 ms and progress 90 gives 100 ms.
            strobeOnMs = 10 * (100 - progreso)
            speedOnText.text = getString(R.string.strobeMode_speed_on_text, strobeOnMs)
        }
        else {
            strobeOffMs = 10 * (100 - progreso)
            speedOffText.text = getString(R.string.strobeMode_speed_off_text, strobeOffMs)
        }
    } //END-private fun setStrobeSpeedText

    /**
     * Like setBackgroundColor's mapping, but it ignores colorMode and adds 10 for black, which
     * serves as the fade start colour.
     */
    private fun colorForPreset(preset: Int): Int {
        return when(preset) {
            10 ->   Color.BLACK
            1 ->    Color.RED      //rojo
            2 ->    Color.rgb(255, 102, 0) //Naranja
            3 ->    Color.YELLOW   //Amarillo
            4 ->    Color.GREEN    //Verde
            5 ->    Color.CYAN     //celeste
            6 ->    Color.BLUE     //Azul
            7 ->    Color.MAGENTA  //Violeta
            else -> Color.WHITE    //<- Blanco cualquier otra cosa
        }
    } //END-private fun colorForPreset(colorPreset)

    fun updateFlashFrame() {

        // semaforo records which frame was drawn: "update" after a colour frame, "refresh" after
        // black. It stays empty when no colour was drawn, and that selects black.
        var semaforo = ""
        var startColor = 0
        var endColor = 0

        if (colorPreset != 8) {
            if (needsColorRefresh) {
                setBackgroundColor(colorPreset)
                semaforo = "update"
            }
        }
        else {
            // The cycling flashlight blends presets instead of flashing. Step 0 blends black to
            // red, step 1 magenta to red, and step n blends from preset n-1 to n, so step 4 goes
            // yellow to green; needsColorRefresh is left untouched on this path.
            if (lightType == "linterna") {
                when (strobeStep) {
                    0 -> {
                        startColor = colorForPreset(10)
                        endColor = colorForPreset(1)
                    }
                    1 -> {
                        startColor = colorForPreset(7)
                        endColor = colorForPreset(1)
                    }
                    else -> {
                        startColor = colorForPreset(strobeStep - 1)
                        endColor = colorForPreset(strobeStep)
                    }
                }
                startColorTransition(startColor, endColor, rgbSpeedMs)
                return
            }
            else if (needsColorRefresh) {
                // Strobe or SOS with preset 8 draws the colour of the current index.
                setBackgroundColor(strobeStep)
                semaforo = "update"
            }
        }

        if (semaforo.isEmpty()) {
            lightsLayout.setBackgroundColor(Color.BLACK)
            semaforo = "refresh"
        }
        // A colour frame gives false and a black frame gives true, so consecutive calls alternate.
        needsColorRefresh = semaforo == "refresh"
    } //END-private fun updateFlashFrame()
    //</editor-fold>

    //<editor-fold desc="* métodos que controlan los animaciones y los handlers de los tipos de luces">
    private fun stopAnimations() {
        // Cancelling ends the animator, which calls its end listener and posts flashRunnable
        // again. Removing the callback afterwards drops that post, so this order is what actually
        // stops the cycle.
        if (lightType == "linterna" && colorPreset == 8) {
            if (this::colorAnimator.isInitialized) {
                colorAnimator.cancel()
            }
            fadeHandler.removeCallbacks(flashRunnable)
        }
        if (lightType == "estrobo") {
            strobeHandler.removeCallbacks(strobeRunnable)
        }
        if (lightType == "sos") {
            sosHandler.removeCallbacks(sosRunnable)
        }
        if (hasSleepTimer) {
            // sleepTimeLeft is kept, so a later onStart resumes counting from the minutes left.
            sleepHandler.removeCallbacks(sleepRunnable)
        }
    }

    private fun startFlashLoop() {
        fadeHandler.post(flashRunnable)
    }

    private fun startSosLoop() {
        sosHandler.post(sosRunnable)
    }

    private fun startStrobeLoop() {
        strobeHandler.post(strobeRunnable)
    }

    private fun startSleepTimer() {
        sleepHandler.post(sleepRunnable)
    } //END-private fun startSleepTimer

  

    private fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Hides the strobe delays outside estrobo and the colour speed outside the cycling flashlight,
     * then fades the overlay out.
     */
    private fun hideControls() {
        if (lightType != "estrobo") {

            strobeOnLayout.visibility = View.GONE
            strobeOffLayout.visibility = View.GONE

            speedOnText.visibility = View.GONE
            speedOffText.visibility = View.GONE

            controlsVisible = false
        } // endIf

        if (lightType != "linterna" || colorPreset != 8) {

            rgbSpeedLayout.visibility = View.GONE
            rgbSpeedText.visibility = View.GONE
        }
        
        fadeOverlay('d')
    }
    //</editor-fold>

    //<editor-fold desc="* Métodos relacionados con la parte visual.">
    private fun screenFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the content extends into the short-edge cutout area.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and later draw behind the system bars and hide the status and navigation
                // bars; a swipe shows them briefly.
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            else{
                // API 28 and 29 use the legacy immersive flags with a full-screen layout.
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
            }
        }
        else {
            // Older versions hide only the navigation bar in immersive mode, without the
            // layout-fullscreen flag.
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }

    //</editor-fold>
}
