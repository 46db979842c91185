/*
 * Lets the user edit one color as RGB or HSL and returns it to the caller as a six-digit hex
 * string without "#", starting from the "hexValue" extra of the launching intent. The seekbars
 * drive everything: each bar listener stores its channel, rebuilds the tracks that depend on it,
 * tints the preview and thumbs, and writes the hex into hexInput unless that field has focus. The
 * text fields feed back into the bars through TextWatchers that are attached only while their
 * field has focus, so text written by the code does not loop back into the bars. onCreate must run
 * before onResume, which restores the saved mode and the up to eight favorite colors from the
 * default SharedPreferences. Confirming puts the color at the front of the favorites list.
 */
package com.eldetra.apps.linternapantalla

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import util.ColorConverter

/**
 * Registered in onCreate as the click listener of every favorite circle, so onClick receives all
 * eight of them.
 */
class RGBActivityK : AppCompatActivity(), View.OnClickListener {
    private var colorPreview: ImageView? = null
    private lateinit var redSeekBar: SeekBar
    private lateinit var greenSeekBar: SeekBar
    private lateinit var blueSeekBar: SeekBar
    /**
     * Bounds copied from a seekbar's old progress drawable just before it is replaced, then
     * applied to the new gradient so that it covers the same track area. It is shared by the three
     * gradient builders and only holds a value between copy and apply.
     */
    private var progressBounds: Rect? = null
    private lateinit var redInput: EditText
    private lateinit var greenInput: EditText
    private lateinit var blueInput: EditText
    private lateinit var hexInput: EditText
    private lateinit var hueSeekBar: SeekBar
    private lateinit var saturationSeekBar: SeekBar
    private lateinit var lightnessSeekBar: SeekBar
    private lateinit var hueInput: EditText
    private lateinit var saturationInput: EditText
    private lateinit var lightnessInput: EditText
    /**
     * Set true only by selectColorMode and reset to false by every watcher and every bar's
     * onStartTrackingTouch. While true, the HSL bar listeners do not rewrite hexInput, so a mode
     * switch does not pass the hex through hslToHex. The RGB bar listeners ignore it.
     */
    var userChanging = false
    lateinit var btCancel: Button
    lateinit var btOk: Button

    /**
     * Index from 0 to 7 of the highlighted favorite circle. Any edit through a watcher or a bar
     * touch removes that circle's background, because the color no longer matches the favorite.
     */
    var selectedFavIndex = 0
        private set
    lateinit var hslContainer: View
    lateinit var rgbContainer: View
    lateinit var systemColorRG: RadioGroup
    private var animDuration = 0

    /**
     * Decides whether hexWatcher pushes a complete hex into the HSL bars or into the RGB bars.
     */
    var hslMode = false
        private set

    var colorConverter: ColorConverter? = null
        private set
    /**
     * Number of stored favorites, from 0 to 8. onResume reads it from preferences and saveFavColor
     * raises it by one for each new color until it reaches 8. Circles at an index at or above this
     * count are disabled.
     */
    private var favColorsUsed = 0
    /**
     * Current color as hex without "#". While hexInput has focus it holds the typed text with
     * invalid digits replaced and zero padding added, so it can differ from what the field shows.
     */
    private var hexValue = ""
    /**
     * True until the end of the first onResume. While it is true, the HSL bar listeners leave
     * hexInput alone, so the incoming hex is not replaced by its HSL round trip. highlightFavSlot
     * also only moves the highlight and leaves the hex text unchanged.
     */
    private var resumed = true

    private val defaultColor = "272d35"

    /**
     * onResume replaces this with the saved list, trimmed of trailing empty entries, so its size
     * can be below eight.
     */
    private var favColors = Array(8) { defaultColor }

    /**
     * Comma-joined form of the favorites. It is the default when nothing has been saved yet, and
     * saveFavColor rebuilds it before storing it.
     */
    private var favColorsJoined = "272d35,272d35,272d35,272d35,272d35,272d35,272d35,272d35"

    private val favImages = arrayOfNulls<ImageView>(8)

    /**
     * Current channel values. The watchers cap them at 255 for RGB, 360 for hue and 100 for
     * saturation and lightness.
     */
    var red = 255
    var green = 255
    var blue = 255
    var hue = 360
    var saturation = 100
    var lightness = 50

    /**
     * Attached to hexInput only while that field has focus, so the code's own setText calls on an
     * unfocused field never reach it.
     */
    private val hexWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        // Any typing counts as a user edit, so the favorite highlight is dropped and the
        // mode-switch guard is reset.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
            hexValue = s.toString()
            // Number of characters missing to reach six. For example, "f0" gives 4 and is padded
            // below to "f00000". Longer input gives a negative count, the padding loop does not
            // run, and the length check below skips the update.
            val faltantes = 6 - s.length
            val str = StringBuilder(hexValue)
            val arregloCaracteresHex = "0123456789abcdefABCDEF".toCharArray()
            // Each character that is not a hex digit is replaced by '0', both in hexValue and in
            // the field. For example, "12g4" becomes "1204" and is then padded to "120400".
            for (i in hexValue.indices) {
                var bandera = false
                for (anArregloCaracteresHex in arregloCaracteresHex) {
                    if (hexValue[i] == anArregloCaracteresHex) {
                        bandera = true
                        break
                    }
                }
                if (!bandera) {
                    str.setCharAt(i, '0')
                    hexValue = str.toString()
                    // The watcher is detached while the corrected text is written back, so the
                    // replacement does not call afterTextChanged again on the same edit. It is
                    // made in place, so the cursor stays where the user is typing.
                    hexInput.removeTextChangedListener(this)
                    s.replace(i, i + 1, "0")
                    hexInput.addTextChangedListener(this)
                }
            }
            for (i in 0 until faltantes) {
                hexValue += "0"
            }
            // Only a full six-digit value moves the bars. Their listeners then update the preview
            // and thumbs, but they skip writing hexInput because it has focus.
            if (hexValue.length == 6) {
                if (hslMode) {
                    val hsl = colorConverter!!.hexToHsl(hexValue)!!
                    setHslProgress(hsl[0], hsl[1], hsl[2])
                } else {
                    val rgb = colorConverter!!.hexToRgb(hexValue)
                    setRgbProgress(rgb[0], rgb[1], rgb[2])

                }
            }
        }
    }

    /**
     * Empty text counts as 0 and values above 255 are capped. Only the bar is moved and the field
     * keeps what was typed, so "300" moves the bar to 255 while the field still shows 300 until
     * focus leaves.
     */
    private val redWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) red = s.toString().toInt() else red = 0
            if (red > 255) red = 255
            redSeekBar.progress = red
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
    /**
     * Same handling as redWatcher, for the green channel.
     */
    private val greenWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) green = s.toString().toInt() else green = 0
            if (green > 255) green = 255
            greenSeekBar.progress = green
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
    /**
     * Same handling as redWatcher, for the blue channel.
     */
    private val blueWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) blue = s.toString().toInt() else blue = 0
            if (blue > 255) blue = 255
            blueSeekBar.progress = blue
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Same handling as redWatcher, for hue, with the cap at 360.
     */
    private val hueWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) hue = s.toString().toInt() else hue = 0
            if (hue > 360) hue = 360
            hueSeekBar.progress = hue
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
    /**
     * Same handling as redWatcher, for saturation, with the cap at 100.
     */
    private val saturationWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) saturation = s.toString().toInt() else saturation = 0
            if (saturation > 100) saturation = 100
            saturationSeekBar.progress = saturation

            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
    /**
     * Same handling as redWatcher, for lightness, with the cap at 100.
     */
    private val lightnessWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            userChanging = false
            if (s.isNotEmpty()) lightness = s.toString().toInt() else lightness = 0
            if (lightness > 100) lightness = 100
            lightnessSeekBar.progress = lightness
            if (favImages[selectedFavIndex]!!.background != null) {
                favImages[selectedFavIndex]!!.background = null
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Binds the views and wires every listener. The launching intent must carry a "hexValue"
     * string, because the !! calls below throw without it. The bars are not positioned here.
     * onResume does that from hexValue after the mode has been read.
     */
    @SuppressLint("DiscouragedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rgb)

        //Views
        colorPreview = findViewById(R.id.ivVistaPreviaColor) //Color preview view

        //Seekbars
        redSeekBar = findViewById(R.id.sbValorR)
        greenSeekBar = findViewById(R.id.sbValorG)
        blueSeekBar = findViewById(R.id.sbValorB)

        redInput = findViewById(R.id.etValor_R)
        greenInput = findViewById(R.id.etValor_G)
        blueInput = findViewById(R.id.etValor_B)
        hexInput = findViewById(R.id.etValor_hex)

        hueSeekBar = findViewById(R.id.sbValueH)
        hueInput = findViewById(R.id.etValue_h)

        saturationSeekBar = findViewById(R.id.sbValueS)
        saturationInput = findViewById(R.id.etValue_s)

        lightnessSeekBar = findViewById(R.id.sbValueL)
        lightnessInput = findViewById(R.id.etValue_l)

        hslContainer = findViewById(R.id.rlHSLContainer)
        rgbContainer = findViewById(R.id.rlRGBContainer)

        systemColorRG = findViewById(R.id.systemColor_radio_group)

        btCancel = findViewById(R.id.btCancelar) //Btn cancel
        btCancel.setOnClickListener { cancelEdit() }

        btOk = findViewById(R.id.btOk) //Btn ok
        btOk.setOnClickListener { finishWithHex() }
        animDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        //favorite color images (8)
        for (i in favImages.indices) {
            // Looks up the circles by resource name, "ivColorFav1" to "ivColorFav8", which are the
            // same ids that selectFavColor compares against.
            favImages[i] = findViewById(
                resources.getIdentifier(
                    "ivColorFav" + (i + 1),
                    "id",
                    packageName
                )
            )
            favImages[i]!!.setOnClickListener(this)
        }

        //Bundles (Getting color string value)
        val extras = intent.extras

        // Created before any listener or onResume can call it.
        colorConverter = ColorConverter()

        hexValue = extras!!.getString("hexValue")!!
        // No watcher is attached yet, so this only fills the field.
        hexInput.setText(hexValue) //Default preview value

        //Seekbars (Colors)
        /* Red, green and blue */
        redSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Moving red changes the green and blue tracks, since each of those gradients runs
            // through the current red value, but not the red track itself.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                red = progress
                // Skipped while the field has focus, so the text the user is typing is not
                // overwritten while its watcher is driving this bar.
                if (!redInput.hasFocus()) redInput.setText(progress.toString())
                //Update seekbars background/Gradients (red)
                setRgbTrackGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
                setRgbTrackGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
                //Update preview color and thumbs
                colorPreview!!.setColorFilter(
                    Color.rgb(red, green, blue),
                    PorterDuff.Mode.SRC_IN
                )
                tintRgbThumbs(red, green, blue)
                // hexWatcher is detached whenever hexInput lacks focus, so writing the hex here
                // does not feed back into the bars.
                if (!hexInput.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)!!
                    hexInput.setText(hexValue)

                }
            }

            // Dragging takes focus from the text fields. Their focus listeners then detach their
            // watchers and show the stored values, and the favorite highlight is dropped.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Mirrors the red listener, rebuilding the red and blue tracks.
        greenSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                green = progress
                if (!greenInput.hasFocus()) greenInput.setText(progress.toString())
                //Update seekbars background/Gradients (green)
                setRgbTrackGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
                setRgbTrackGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
                //Update preview color and thumbs
                colorPreview!!.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN)
                tintRgbThumbs(red, green, blue)
                if (!hexInput.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)!!
                    hexInput.setText(hexValue)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Mirrors the red listener, rebuilding the red and green tracks.
        blueSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                blue = progress
                if (!blueInput.hasFocus()) blueInput.setText(progress.toString())
                //Update seekbars background/Gradients (blue)
                setRgbTrackGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
                setRgbTrackGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
                //Update preview color and thumbs
                colorPreview!!.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN)
                tintRgbThumbs(red, green, blue)
                if (!hexInput.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)!!
                    hexInput.setText(hexValue)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })


        /* TextViews (RGB)*/
        /*Focus change TextViews*/
        redInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                /*Clear focus: If focus lost*/
                redInput.removeTextChangedListener(redWatcher)
                // The watcher is removed first, so showing the stored, capped value does not move
                // the bar again. A typed 300 is redisplayed as 255.
                redInput.setText(red.toString())
            } else {
                /*text added: If focus is on*/
                redInput.addTextChangedListener(redWatcher)
            }
        }
        // Next moves focus to green and selects all of its text, so typing replaces it. Returning
        // false leaves the default action handling in place.
        redInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                greenInput.requestFocus()
                greenInput.setSelection(0, greenInput.text.length)
            }
            false
        }

        greenInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                /*Clear focus: If focus lost*/
                greenInput.removeTextChangedListener(greenWatcher)
                greenInput.setText(green.toString())
            } else {
                /*text added: If focus is on*/
                greenInput.addTextChangedListener(greenWatcher)
            }
        }
        // Next selects all of blueInput's text.
        greenInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                blueInput.setSelection(0, blueInput.text.length)
            }
            false
        }

        blueInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                /*Clear focus: If focus lost*/
                blueInput.removeTextChangedListener(blueWatcher)
                blueInput.setText(blue.toString())
            } else {
                /*text added: If focus is on*/
                blueInput.addTextChangedListener(blueWatcher)
            }
        }
        // Next on the last RGB field hides the soft keyboard.
        blueInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    blueInput.windowToken,
                    0
                )
            }
            false
        }

        // When focus leaves, the field shows the corrected, padded hexValue. For example, a typed
        // "f0" is shown as "f00000".
        hexInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                hexInput.removeTextChangedListener(hexWatcher)
                hexInput.setText(hexValue)
            } else {
                hexInput.addTextChangedListener(hexWatcher)
            }
        }

        //Seekbars (HSL)
        /* Hue - saturation - Lightness */
        buildHueGradient()
        // Initial tracks are built from the default channel values. The bar listeners rebuild them
        // as the bars move.
        setRgbTrackGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
        setRgbTrackGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
        setRgbTrackGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
        // Hue changes both other tracks, since saturation and lightness gradients are drawn at the
        // current hue. The preview and thumbs always use hexValue, so while the guard below blocks
        // the write, they keep showing the existing hex instead of a color computed from HSL.
        hueSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                hue = progress
                if (!hueInput.hasFocus()) hueInput.setText(progress.toString())
                buildSaturationGradient(progress.toFloat(), lightnessSeekBar.progress)
                buildLightnessGradient(progress.toFloat(), saturationSeekBar.progress)
                // The write is skipped while the user types hex, before the first resume ends, and
                // during a mode switch.
                if (!hexInput.hasFocus() && !resumed && !userChanging) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)!!
                    hexInput.setText(hexValue)
                }
                colorPreview!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHslThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Saturation only affects the lightness track's middle color. The hue track never changes
        // after onCreate.
        saturationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                saturation = progress
                if (!saturationInput.hasFocus()) saturationInput.setText(progress.toString())
                buildLightnessGradient(hueSeekBar.progress.toFloat(), progress)
                if (!hexInput.hasFocus() && !resumed && !userChanging) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)!!
                    hexInput.setText(hexValue)

                }
                colorPreview!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHslThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // Lightness only affects the saturation track.
        lightnessSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                lightness = progress
                if (!lightnessInput.hasFocus()) lightnessInput.setText(progress.toString())
                buildSaturationGradient(hueSeekBar.progress.toFloat(), progress)
                if (!hexInput.hasFocus() && !resumed && !userChanging) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)!!
                    hexInput.setText(hexValue)
                }
                colorPreview!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHslThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                userChanging = false
                clearAllFocus()
                if (favImages[selectedFavIndex]!!.background != null) {
                    favImages[selectedFavIndex]!!.background = null
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        /* TextViews (HSL)*/
        /*Focus change TextViews*/
        hueInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                /*Clear focus: If focus lost*/
                hueInput.removeTextChangedListener(hueWatcher)
                // Same pattern as the RGB fields: the watcher is detached before showing the
                // stored, capped hue.
                hueInput.setText(hue.toString())
            } else {
                /*text added: If focus is on*/
                hueInput.addTextChangedListener(hueWatcher)
            }
        }
        // Next selects all of saturationInput's text.
        hueInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                saturationInput.setSelection(
                    0,
                    saturationInput.text.length
                )
            }
            false
        }

        saturationInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                saturationInput.removeTextChangedListener(saturationWatcher)
                saturationInput.setText(saturation.toString())
            } else {
                saturationInput.addTextChangedListener(saturationWatcher)
            }
        }
        // Next selects all of lightnessInput's text.
        saturationInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                lightnessInput.setSelection(
                    0,
                    lightnessInput.text.length
                )
            }
            false
        }

        lightnessInput.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                lightnessInput.removeTextChangedListener(lightnessWatcher)
                lightnessInput.setText(lightness.toString())
            } else {
                lightnessInput.addTextChangedListener(lightnessWatcher)
            }
        }
        // Next on the last HSL field hides the soft keyboard.
        lightnessInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    lightnessInput.windowToken,
                    0
                )
            }
            false
        }

        /* (RadioButtons) HSL/RGB */
        systemColorRG.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
            selectColorMode(checkedId)
        }
    }

    /**
     * The view is asserted non-null and passed on, so that selectFavColor can map its id to a
     * slot.
     */
    override fun onClick(view: View?) {
        //Set color view when clicking on favorites rgb circles
        selectFavColor(view!!)
    }

    //Bring last variable values when resuming Activity
    override fun onResume() {
        // The mode and bar positions are restored before the favorites. Setting progress fires the
        // bar listeners, and on the first resume resumed is still true, so the HSL listeners do
        // not rewrite the hex. Without a saved mode, HSL is the default.
        super.onResume()
        //Bring last preference to open activity

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val defValue = "hsl"
        val savedSelectedColorQuery = sharedPreferences.getString("radioSelected", defValue)
        // Only the other container is hidden. The chosen one keeps its layout visibility.
        if (savedSelectedColorQuery == "hsl") {
            hslMode = true
            systemColorRG.check(R.id.radio_hsl)
            rgbContainer.visibility = View.GONE
            // The channel fields are stored first and the bars are then set from them. The
            // listeners that fire store the same values again.
            val hsl = colorConverter!!.hexToHsl(hexValue)!!
            setHslValues(hsl[0], hsl[1], hsl[2])
            setHslProgress(hue, saturation, lightness)
        } else {
            hslMode = false
            systemColorRG.check(R.id.radio_rgb)
            hslContainer.visibility = View.GONE
            val rgb = colorConverter!!.hexToRgb(hexValue)
            setRgbValues(rgb[0], rgb[1], rgb[2])
            setRgbProgress(red, green, blue)
        }

        //Updating array if necessary
        val savedFavColors = sharedPreferences.getString("concatenatedColors", favColorsJoined)!!
        // Trailing empty entries are dropped. For example, "ff0000,00ff00,," splits into four
        // entries, the last non-empty index is 1, and two entries are kept. An all-empty list
        // gives an empty array.
        val favColorsSplit: List<String> = savedFavColors.split(",")
        val ultimoNoVacioIndex = favColorsSplit.indexOfLast { it.isNotEmpty() }
        val favColorsRecortados =
            if (ultimoNoVacioIndex >= 0) favColorsSplit.take(ultimoNoVacioIndex + 1) else emptyList()
        favColors = favColorsRecortados.toTypedArray()

        //Filling color images
        // Only as many images are tinted as there are saved entries. Each entry must parse as "#"
        // plus hex digits.
        for (i in favColors.indices) {
            favImages[i]!!.drawable.colorFilter =
                PorterDuffColorFilter(Color.parseColor("#" + favColors[i]), PorterDuff.Mode.SRC_IN)
        }

        //Colors number
        favColorsUsed = sharedPreferences.getInt("favColorsUsed", favColorsUsed)

        //Background (selected slot on activity start) (if there are saved colors at all)
        if (favColorsUsed > 0 && resumed) {
            // The saved slot is restored only on the first resume, and only when at least one
            // favorite has been stored. Later resumes keep the color being edited.
            selectedFavIndex = sharedPreferences.getInt("favColorSelected", 0)
            highlightFavSlot(
                selectedFavIndex
            )
        }

        //Disabling unused favorite colors slots
        if (favColorsUsed < 8) disableUnusedFavs()
        // From now on, the HSL listeners may write the hex and highlightFavSlot may replace the
        // hex text.
        resumed = false
    }

    //Select favorite color
    fun selectFavColor(v: View) {
        // Focusing hexInput attaches hexWatcher, so the favorite's hex written by highlightFavSlot
        // passes through the watcher and moves the bars. An id that matches no circle changes only
        // the focus.
        hexInput.requestFocus() //hex keyboard
        val id = v.id
        if (id == R.id.ivColorFav1) {
            highlightFavSlot(0)
        }
        if (id == R.id.ivColorFav2) {
            highlightFavSlot(1)
        }
        if (id == R.id.ivColorFav3) {
            highlightFavSlot(2)
        }
        if (id == R.id.ivColorFav4) {
            highlightFavSlot(3)
        }
        if (id == R.id.ivColorFav5) {
            highlightFavSlot(4)
        }
        if (id == R.id.ivColorFav6) {
            highlightFavSlot(5)
        }
        if (id == R.id.ivColorFav7) {
            highlightFavSlot(6)
        }
        if (id == R.id.ivColorFav8) {
            highlightFavSlot(7)
        }
    }

    /**
     * userChanging stays true after this returns, until the user next types or touches a bar.
     * While the bars move to the converted values, the HSL listeners therefore do not rewrite the
     * hex. If hexInput has focus, the corrected hexValue is used instead of the raw field text.
     */
    private fun selectColorMode(checkedId: Int) {
        //Switch color mode and reload the values from the current hex value
        userChanging = true
        if (checkedId == R.id.radio_hsl) {
            hslMode = true
            crossfadeContainers(hslContainer, rgbContainer)
            saveRadioSelected("hsl")
            val hsl = if (hexInput.hasFocus()) colorConverter!!.hexToHsl(hexValue)!!
            else colorConverter!!.hexToHsl(hexInput.text.toString())!!
            setHslValues(hsl[0], hsl[1], hsl[2])
            setHslProgress(hue, saturation, lightness)
        }
        if (checkedId == R.id.radio_rgb) {
            hslMode = false
            crossfadeContainers(rgbContainer, hslContainer)
            saveRadioSelected("rgb")
            val rgb = if (hexInput.hasFocus()) colorConverter!!.hexToRgb(hexValue)
            else colorConverter!!.hexToRgb(hexInput.text.toString())
            setRgbValues(rgb[0], rgb[1], rgb[2])
            setRgbProgress(red, green, blue)
        }
    }

    /**
     * If hexInput has focus, only that field is cleared. Otherwise, only the fields of the visible
     * container are checked.
     */
    private fun clearAllFocus() {
        if (hexInput.hasFocus()) {
            hexInput.clearFocus()
            return
        }
        if (hslContainer.visibility == View.VISIBLE) {
            if (hueInput.hasFocus()) hueInput.clearFocus()
            if (saturationInput.hasFocus()) saturationInput.clearFocus()
            if (lightnessInput.hasFocus()) lightnessInput.clearFocus()
        } else {
            if (redInput.hasFocus()) redInput.clearFocus()
            if (greenInput.hasFocus()) greenInput.clearFocus()
            if (blueInput.hasFocus()) blueInput.clearFocus()
        }
    }

    /**
     * Stored under the key that onResume reads to choose the starting mode.
     */
    private fun saveRadioSelected(s: String) {
        //Saving last opened color mode
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        editor.putString("radioSelected", s)
        editor.apply()
    }

    /**
     * On the first resume only the highlight moves. Afterwards, the hex field is replaced by the
     * favorite unless it is already equal. The old circle's background is removed before the new
     * one is marked, and the index is updated last.
     */
    private fun highlightFavSlot(index: Int) {
        if (!resumed) if (hexInput.text.toString() != favColors[index]) hexInput.setText(favColors[index])
        if (selectedFavIndex != index) favImages[selectedFavIndex]!!.background = null
        favImages[index]!!.background =
            ResourcesCompat.getDrawable(resources, R.drawable.view_color_circle_selected, null)
        selectedFavIndex = index
    }

    /**
     * s is hex without "#". The thumbs must be GradientDrawable, because the casts throw for any
     * other drawable.
     */
    private fun tintHslThumbs(s: String) {
        (hueSeekBar.thumb as GradientDrawable).setColor(Color.parseColor("#$s"))
        (saturationSeekBar.thumb as GradientDrawable).setColor(Color.parseColor("#$s"))
        (lightnessSeekBar.thumb as GradientDrawable).setColor(Color.parseColor("#$s"))
    }

    /**
     * Seven stops run from red around the color wheel back to red, so the track shows the full hue
     * range. It is built once, in onCreate.
     */
    private fun buildHueGradient() {
        val gd = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.RED, Color.YELLOW,
                Color.GREEN, Color.CYAN,
                Color.BLUE, Color.MAGENTA, Color.RED
            )
        )
        gd.cornerRadius = 50f
        hueSeekBar.progressDrawable = gd
    }

    /**
     * Goes from black through the given hue and saturation at 50% lightness to white, matching
     * lightness from 0 through 0.5 to 1.
     */
    private fun buildLightnessGradient(valueH: Float, valueS: Int) {
        val colors = intArrayOf(
            Color.rgb(0, 0, 0),
            ColorUtils.HSLToColor(floatArrayOf(valueH, valueS / 100f, 0.5f)),
            Color.rgb(255, 255, 255)
        )
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        gd.cornerRadius = 50f
        progressBounds = lightnessSeekBar.progressDrawable.copyBounds()
        lightnessSeekBar.progressDrawable = gd
        lightnessSeekBar.progressDrawable.bounds = progressBounds!!
    }

    /**
     * Any channel other than 'r', 'g' or 'b' returns without change. For example, red 200 with
     * blue 50 gives a green track from rgb(200,0,50) to rgb(200,255,50).
     */
    private fun setRgbTrackGradient(channel: Char, start: Int, end: Int) {
        val colors = intArrayOf(start, end)
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        gd.cornerRadius = 50f
        val seekBar = when (channel) {
            'r' -> redSeekBar
            'g' -> greenSeekBar
            'b' -> blueSeekBar
            else -> return
        }
        progressBounds = seekBar.progressDrawable.copyBounds()
        seekBar.progressDrawable = gd
        seekBar.progressDrawable.bounds = progressBounds!!
    }

    /**
     * All three thumbs take the same combined color as the preview.
     */
    private fun tintRgbThumbs(red: Int, green: Int, blue: Int) {
        (redSeekBar.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
        (greenSeekBar.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
        (blueSeekBar.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
    }

    /**
     * Only stores the values. Callers follow with setRgbProgress to move the bars.
     */
    private fun setRgbValues(red: Int, green: Int, blue: Int) {
        this.red = red
        this.green = green
        this.blue= blue
    }

    /**
     * At the given hue and lightness, runs from saturation 0, a gray, to full saturation. For
     * example, hue 0 and lightness 50 runs from a mid gray to pure red.
     */
    private fun buildSaturationGradient(valueH: Float, valueL: Int) {
        val colors = intArrayOf(
            ColorUtils.HSLToColor(floatArrayOf(valueH, 0f, valueL / 100f)),
            ColorUtils.HSLToColor(floatArrayOf(valueH, 1f, valueL / 100f))
        )
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        gd.cornerRadius = 50f
        progressBounds = saturationSeekBar.progressDrawable.copyBounds()
        saturationSeekBar.progressDrawable = gd
        saturationSeekBar.progressDrawable.bounds = progressBounds!!
    }

    /**
     * Only stores the values. Callers follow with setHslProgress to move the bars.
     */
    private fun setHslValues(h: Int, s: Int, l: Int) {
        hue = h
        saturation = s
        lightness = l
    }

    //Setting last chosen color in favorites circles
    private fun saveFavColor(nuevo: String) {
        //Preference manager
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()

        //Adding chosen rgb code or just selecting a slot
        if (!containsFavColor(nuevo)) {
            favColorsJoined = ""
            // The loop runs from the end so that each entry is copied before its source is
            // overwritten. Every entry shifts one slot right, the last one drops off, and the new
            // color takes slot 0. For example, [A..H] plus N gives [N,A..G]. The joined string is
            // built back to front, with no comma after the last entry.
            for (i in favColors.indices.reversed()) {
                if (i == 0) {
                    favColors[i] = nuevo
                    favColorsJoined = nuevo + "," + favColorsJoined
                } else {
                    favColors[i] = favColors[i - 1]

                    favColorsJoined =
                        favColors[i] + (if (i != (favColors.size - 1)) "," + favColorsJoined else "")
                }
            }
            editor.putString("concatenatedColors", favColorsJoined)
            selectedFavIndex = 0
            // The count stops at 8, the number of circles.
            if (favColorsUsed < 8) {
                ++favColorsUsed
                editor.putInt("favColorsUsed", favColorsUsed)
            }
        }
        editor.putInt("favColorSelected", selectedFavIndex)
        editor.apply()
    }

    /**
     * The shown view starts transparent, becomes visible and fades in. setListener(null) clears
     * any earlier hide listener on that view's animator, which would otherwise set it GONE when
     * this fade ends. The other view fades out and is set GONE when its fade ends.
     */
    private fun crossfadeContainers(mostrar: View, ocultar: View) {
        mostrar.alpha = 0f
        mostrar.visibility = View.VISIBLE
        mostrar.animate()
            .alpha(1f)
            .setDuration(animDuration.toLong())
            .setListener(null)

        ocultar.animate()
            .alpha(0f)
            .setDuration(animDuration.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    ocultar.visibility = View.GONE
                }
            })
    }

    /*
      Desactivar los favoritos depende de cuántos se usen
      */
    private fun disableUnusedFavs() {
        // For example, a count of 3 disables the circles at indices 3 to 7. Nothing here enables
        // circles again.
        for (i in favImages.indices) if (i >= favColorsUsed) favImages[i]!!.isEnabled = false
    }

    /**
     * With hexInput focused, the corrected and padded hexValue is returned instead of the raw
     * text. The value is saved to the favorites before the activity finishes.
     */
    private fun finishWithHex() {
        val resultado = Intent()
        val valor = if (hexInput.hasFocus()) hexValue else hexInput.text.toString()
        resultado.putExtra("hexValue", valor)
        setResult(RESULT_OK, resultado)
        saveFavColor(valor)
        finish()
    }

    /**
     * Each assignment fires that bar's listener, which updates the preview and the dependent
     * tracks.
     */
    private fun setHslProgress(hue: Int, saturation: Int, lightness: Int) {
        hueSeekBar.progress = hue
        saturationSeekBar.progress = saturation
        lightnessSeekBar.progress = lightness
    }

    private fun setRgbProgress(red: Int, green: Int, blue: Int) {
        redSeekBar.progress = red
        greenSeekBar.progress = green
        blueSeekBar.progress = blue
    }

    /**
     * Exact string comparison, so "FF0000" and "ff0000" count as different colors.
     */
    private fun containsFavColor(s: String): Boolean {
        return favColors.contains(s)
    }

    /**
     * Returns no data and leaves the favorites unchanged.
     */
    fun cancelEdit() {
        setResult(RESULT_CANCELED, null)
        finish()
    }
}
