/*
 * A color picker screen that lets the user build a color with RGB or HSL sliders, per-component
 * number fields and a hex field. When confirmed, it returns the color as a six-digit hex string in
 * the activity result and pushes it onto a list of eight favorite colors kept in the default
 * shared preferences. Slider listeners write the shared component fields, redraw the other bars'
 * gradients, tint the preview and thumbs, and rewrite the hex field. Text watchers are attached
 * only while their field has focus, and they turn typing back into slider progress. onCreate
 * requires a "hexValue" extra; onResume then restores the mode and favorites and sets the sliders,
 * and firstLoad stays true until that first onResume ends.
 */
package com.eldetra.apps.linternapantalla

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import util.ColorConverter

/**
 * Also registered as the click listener of the eight favorite swatches.
 */
class RGBActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Tinted with the current color through an SRC_IN color filter by every slider listener.
     */
    private var previewImage: ImageView? = null
    private lateinit var sbRed: SeekBar
    private lateinit var sbGreen: SeekBar
    private lateinit var sbBlue: SeekBar
    /**
     * Scratch value shared by all gradient setters. It holds a bar's old drawable bounds so that
     * the replacement drawable can take them, since a new drawable starts with empty bounds.
     */
    private var savedBounds: Rect? = null
    private lateinit var etValueR: EditText
    private lateinit var etValueG: EditText
    private lateinit var etValueB: EditText
    private lateinit var etValueHex: EditText
    private lateinit var sbHue: SeekBar
    private lateinit var sbSaturation: SeekBar
    private lateinit var sbLightness: SeekBar
    private lateinit var etHue: EditText
    private lateinit var etSaturation: EditText
    private lateinit var etLightness: EditText
    /**
     * Set to true only by applyColorMode while it moves the HSL sliders, so their listeners keep
     * the hex value instead of recomputing it from rounded HSL integers. Any watcher or slider
     * touch sets it back to false.
     */
    var textUpdating = false
    private lateinit var btCancel: Button
    private lateinit var btOk: Button
    /**
     * Index, 0 to 7, of the favorite swatch that carries the highlight background. Any edit of the
     * color removes that highlight.
     */
    var selectedFavIndex = 0
        private set
    private lateinit var hslContainer: View
    private lateinit var rgbContainer: View
    private lateinit var systemColorRG: RadioGroup
    /**
     * Read in onCreate from the platform's short animation time and used for the RGB/HSL container
     * cross-fade.
     */
    private var animDuration = 0
    /**
     * Decides whether the hex watcher converts typed hex into HSL or RGB slider positions.
     */
    var hslMode = false
        private set
    /**
     * Created in onCreate before the first use; the !! calls elsewhere depend on that order.
     */
    var colorConverter: ColorConverter? = null
        private set

    /**
     * Number of favorite slots filled so far, capped at 8. Swatches at this index and above are
     * disabled.
     */
    private var favCount = 0
    /**
     * Starting values for RGB and HSL. Only the initial bar gradients in onCreate see them,
     * because onResume overwrites them from the incoming hex.
     */
    var red = 255
    var green = 255
    var blue = 255
    var hue = 360
    var saturation = 100
    var lightness = 50
    /**
     * The current color as hex digits without '#'. While the hex field has focus, this padded
     * six-digit form is used in place of the field's text, which may still be partial.
     */
    private var hexValue = ""
    /**
     * True from creation until the end of the first onResume. While it is true, HSL slider moves
     * don't rewrite the hex and selecting a favorite only moves the highlight.
     */
    private var firstLoad = true
    private val defaultColor = "272d35"
    /**
     * Ordered newest first. In onResume it is replaced by the list parsed from preferences.
     */
    private var favColors: Array<String> = arrayOf(defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor)
    /**
     * Comma-joined form of favColors. It is what gets saved, and it is the default read back when
     * nothing has been stored yet.
     */
    private var favColorsJoined = "$defaultColor,$defaultColor,$defaultColor,$defaultColor,$defaultColor,$defaultColor,$defaultColor,$defaultColor"
    /**
     * Filled in onCreate from the ids ivColorFav1 to ivColorFav8, in that order.
     */
    private val favViews = arrayOfNulls<ImageView>(8)

    /**
     * Attached only while the hex field has focus, so that the code's own setText calls on this
     * field never reach it.
     */
    private var hexWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // A typed edit ends any suppression left over from a mode switch.
            textUpdating = false
            // The color no longer matches the highlighted favorite, so the highlight is removed.
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {
            hexValue = editable.toString()
            // The pad count comes from the raw length. For "ab" it is 4, giving "ab0000". Text
            // longer than six gives a negative count, so nothing is padded and the length check
            // below skips the update.
            val numZeroes: Int = 6 - editable.length
            val builder = StringBuilder(hexValue)
            val validHexValues: CharArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F')
            // Each non-hex character is replaced in both hexValue and the editable. For example,
            // "1g3" becomes "103" and is then padded to "103000".
            for (i in 0 until hexValue.length) {
                // Sustituye los caracteres no hexadecimales por '0'
                if (!validHexValues.any { it == hexValue[i] }) {
                    builder.setCharAt(i, '0')
                    hexValue = builder.toString()
                    // Detach this watcher while rewriting the text, otherwise the replacement would
                    // run afterTextChanged again for the same edit. It is made in place, so the
                    // cursor stays where the user is typing.
                    etValueHex.removeTextChangedListener(this)
                    editable.replace(i, i + 1, "0")
                    etValueHex.addTextChangedListener(this)
                }
            }
            // Completa con ceros hasta seis dígitos
            if (numZeroes != 0) for (i in 0 until numZeroes) hexValue = "${hexValue}0"
            // Only a complete six-character value moves the sliders. Because of the padding, a
            // partial entry still previews as its digits followed by zeros. The slider listeners
            // this triggers skip rewriting the hex, since this field has focus.
            if (hexValue.length == 6) {
                if (hslMode) colorConverter!!.hexToHsl(hexValue).let { setHslProgress(it[0], it[1], it[2]) }
                else colorConverter!!.hexToRgb(hexValue).let { setRgbProgress(it[0], it[1], it[2]) }
            }
        }
    }

    /**
     * Attached only while the red field has focus. Empty text counts as 0, and values above 255
     * are clamped, so typing "300" sets 255. The field keeps showing "300" until it loses focus.
     */
    private var redWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (charSequence.isNotEmpty()) {
                red = Integer.parseInt(charSequence.toString())
                if (red > 255) red = 255
            } else red = 0
            // Moving the slider runs the red slider listener, which updates gradients, preview and
            // hex but leaves this focused field untouched.
            sbRed.setProgress(red)
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {}
    }
    /**
     * Same handling as red for the green field: empty text is 0 and values are clamped to 255.
     */
    private var greenWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (charSequence.isNotEmpty()) {
                green = Integer.parseInt(charSequence.toString())
                if (green > 255) green = 255
            } else green = 0
            sbGreen.setProgress(green)
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {}
    }
    /**
     * Same handling as red for the blue field: empty text is 0 and values are clamped to 255.
     */
    private var blueWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (charSequence.isNotEmpty()) {
                blue = Integer.parseInt(charSequence.toString())
                if (blue > 255) blue = 255
            } else blue = 0
            sbBlue.setProgress(blue)
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {}
    }
    /**
     * Hue is clamped to 360, so typing "400" gives 360, and empty text gives 0.
     */
    private var hueWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (charSequence.isNotEmpty()) {
                hue = Integer.parseInt(charSequence.toString())
                if (hue > 360) hue = 360
            } else hue = 0
            sbHue.setProgress(hue)
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(editable: Editable) {}
    }
    /**
     * Saturation is a percentage: empty text gives 0 and anything above 100 becomes 100.
     */
    private var saturationWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (s.length > 0) {
                saturation = s.toString().toInt()
                if (saturation > 100) saturation = 100
            } else saturation = 0
            sbSaturation.progress = saturation
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }
    /**
     * Lightness is a percentage, parsed and clamped the same way as saturation.
     */
    private var lightnessWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            textUpdating = false
            if (s.length > 0) {
                lightness = s.toString().toInt()
                if (lightness > 100) lightness = 100
            } else lightness = 0
            sbLightness.progress = lightness
            if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }

    //------------------------------------------------------------------------
    // Funciones
    //------------------------------------------------------------------------
    private fun containsFavColor(color: String): Boolean {
        // Exact, case-sensitive string comparison, so "ABCDEF" and "abcdef" count as different
        // favorites.
        for (favColor in favColors) if (favColor == color) return true
        return false
    }
    /**
     * Runs from the radio group's listener, including programmatic checks that change the
     * selection, such as those in onResume. It converts the current hex into the newly chosen
     * model and pushes the result to that model's sliders.
     */
    private fun applyColorMode(checkedId: Int) {
        // Keeps the HSL listeners from replacing the hex with a value rebuilt from whole-number
        // HSL, which might not round-trip to the same color.
        textUpdating = true
        if (checkedId == R.id.rbtn_hsl) {
            hslMode = true
            animateContainers(hslContainer, rgbContainer)
            saveColorMode("hsl")
            // While the hex field has focus its text may be partial, so the padded hexValue is
            // converted instead.
            val inputHex = if (etValueHex.hasFocus()) hexValue else etValueHex.text.toString()
            colorConverter!!.hexToHsl(inputHex).let { setHslValues(it[0], it[1], it[2]) }
            // setHslValues comes first because each HSL slider listener builds the hex from all
            // three fields, not just its own progress.
            setHslProgress(hue, saturation, lightness)
        }
        if (checkedId == R.id.rbtn_rgb) {
            hslMode = false
            animateContainers(rgbContainer, hslContainer)
            saveColorMode("rgb")
            val inputHex = if (etValueHex.hasFocus()) hexValue else etValueHex.text.toString()
            colorConverter!!.hexToRgb(inputHex).let { setRgbValues(it[0], it[1], it[2]) }
            // The RGB listeners have no textUpdating check, so this rewrites the hex field unless
            // that field has focus.
            setRgbProgress(red, green, blue)
        }
    }
    /**
     * Saved under "radioSelected". onResume reads this key back, using "hsl" when it is absent.
     */
    private fun saveColorMode(mode: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this@RGBActivity).edit()
        editor.putString("radioSelected", mode)
        editor.apply()
    }
    override fun onClick(v: View?) {
        // Only the favorite swatches use this listener, so v is one of them.
        onFavClicked(v!!)
    }
    private fun onFavClicked(v: View) {
        // Focusing the hex field first attaches hexWatcher, so the setText in selectFavColor
        // drives the sliders from the favorite's hex.
        etValueHex.requestFocus()
        val id = v.id
        if (id == R.id.ivColorFav1) selectFavColor(0)
        if (id == R.id.ivColorFav2) selectFavColor(1)
        if (id == R.id.ivColorFav3) selectFavColor(2)
        if (id == R.id.ivColorFav4) selectFavColor(3)
        if (id == R.id.ivColorFav5) selectFavColor(4)
        if (id == R.id.ivColorFav6) selectFavColor(5)
        if (id == R.id.ivColorFav7) selectFavColor(6)
        if (id == R.id.ivColorFav8) selectFavColor(7)
    }
    private fun selectFavColor(index: Int) {
        // On the first load the hex field already holds the incoming color, so only the highlight
        // moves. The equality check avoids a redundant watcher pass when the text already matches.
        if (!firstLoad) if (etValueHex.text.toString() != favColors[index]) etValueHex.setText(favColors[index])
        // The watcher may already have cleared this background. Clearing it here also covers the
        // case where no text change happened.
        if (selectedFavIndex != index) favViews[selectedFavIndex]!!.background = null
        favViews[index]!!.background = ResourcesCompat.getDrawable(resources, R.drawable.shape_thumb, null)
        selectedFavIndex = index
    }
    private fun tintHueThumbs(color: String) {
        (sbHue.thumb as GradientDrawable).setColor(Color.parseColor("#$color"))
        (sbSaturation.thumb as GradientDrawable).setColor(Color.parseColor("#$color"))
        (sbLightness.thumb as GradientDrawable).setColor(Color.parseColor("#$color"))
    }
    /**
     * Only stores the fields; setHslProgress is what moves the sliders.
     */
    private fun setHslValues(h: Int, s: Int, l: Int) {
        hue = h
        saturation = s
        lightness = l
    }
    /**
     * Seven stops run around the hue circle and end on red again, because hue 0 and 360 are the
     * same color.
     */
    private fun setHueBarGradient() {
        val coords = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED)
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, coords)
        // The same 50px corner radius is used on every bar so that all the gradient tracks share a
        // rounded shape.
        gd.cornerRadius = 50f
        sbHue.progressDrawable = gd
    }
    private fun setLightnessGradient(hue: Float, saturation: Int) {
        // Runs from black, through the color at lightness 0.5, to white. With hue 120 and
        // saturation 100, the middle stop is (0, 255, 0).
        val coords = intArrayOf(Color.rgb(0, 0, 0), ColorUtils.HSLToColor(floatArrayOf(hue, saturation.toFloat() / 100, 0.5f)), Color.rgb(255, 255, 255))
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, coords)
        gd.cornerRadius = 50f
        // The bounds are copied before the swap and reapplied afterward, so the new track draws at
        // the old size without waiting for a layout pass.
        savedBounds = sbLightness.progressDrawable.copyBounds()
        sbLightness.progressDrawable = gd
        sbLightness.progressDrawable.bounds = savedBounds!!
    }
    /**
     * colorId 'r', 'g' or 'b' picks the bar; any other character changes nothing. Each bar shows
     * its own channel going from 0 to 255 with the other two fixed. At red 255 and blue 0, the
     * green bar runs from (255,0,0) to (255,255,0).
     */
    private fun setRgbBarGradient(colorId: Char, color1: Int, color2: Int) {
        val coords = intArrayOf(color1, color2)
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, coords)
        gd.cornerRadius = 50f
        if (colorId == 'r') {
            savedBounds = sbRed.progressDrawable.copyBounds()
            sbRed.progressDrawable = gd
            sbRed.progressDrawable.bounds = savedBounds!!
        } else if (colorId == 'g') {
            savedBounds = sbGreen.progressDrawable.copyBounds()
            sbGreen.progressDrawable = gd
            sbGreen.progressDrawable.bounds = savedBounds!!
        } else if (colorId == 'b') {
            savedBounds = sbBlue.progressDrawable.copyBounds()
            sbBlue.progressDrawable = gd
            sbBlue.progressDrawable.bounds = savedBounds!!
        }
    }
    /**
     * Each seek bar thumb is cast to GradientDrawable, so the layout's thumbs must be that type or
     * this throws ClassCastException.
     */
    private fun tintRgbThumbs(red: Int, green: Int, blue: Int) {
        (sbRed.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
        (sbGreen.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
        (sbBlue.thumb as GradientDrawable).setColor(Color.rgb(red, green, blue))
    }
    /**
     * Only stores the fields; setRgbProgress is what moves the sliders.
     */
    private fun setRgbValues(r: Int, g: Int, b: Int) {
        red = r
        green = g
        blue = b
    }
    private fun setSaturationGradient(hue: Float, lightness: Int) {
        // Runs from grey (saturation 0) to full saturation, both at the current lightness.
        val coords = intArrayOf(ColorUtils.HSLToColor(floatArrayOf(hue, 0f, lightness.toFloat() / 100)), ColorUtils.HSLToColor(floatArrayOf(hue, 1f, lightness.toFloat() / 100)))
        val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, coords)
        gd.cornerRadius = 50f
        savedBounds = sbSaturation.progressDrawable.copyBounds()
        sbSaturation.progressDrawable = gd
        sbSaturation.progressDrawable.bounds = savedBounds!!
    }
    /**
     * A color that is already a favorite leaves the list unchanged, and only the selected index is
     * saved. A new color shifts every entry down one slot and drops the last one.
     */
    private fun saveFavColor(color: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this@RGBActivity).edit()
        if (!containsFavColor(color)) {
            favColorsJoined = ""
            // The loop runs from the back and rebuilds the joined string as it shifts.
            // [A,B,C,D,E,F,G,H] plus X becomes [X,A,B,C,D,E,F,G], saved as "X,A,B,C,D,E,F,G".
            var i = favColors.size - 1
            while (i >= 0) {
                if (i != 0) {
                    favColors[i] = favColors[i - 1]
                    if (i != favColors.size - 1) favColorsJoined = favColors[i] + "," + favColorsJoined else favColorsJoined = favColors[i]
                } else {
                    favColors[i] = color
                    favColorsJoined = color + "," + favColorsJoined
                }
                i--
            }
            editor.putString("concatenatedColors", favColorsJoined)
            // The new color sits at slot 0, so that slot is the one highlighted on the next load.
            selectedFavIndex = 0
            // favCount stops at 8, because with eight slots a ninth color only pushes the oldest
            // one out.
            if (favCount < 8) {
                favCount++
                editor.putInt("favColorsUsed", favCount)
            }
        }
        // This is saved in both branches, so the next first resume highlights either the new
        // color's slot or the previously selected one.
        editor.putInt("favColorSelected", selectedFavIndex)
        editor.apply()
    }

    /**
     * Each assignment fires that bar's listener, but SeekBar calls it only when the progress
     * actually changes. Setting a value the bar already holds therefore refreshes nothing.
     */
    private fun setHslProgress(hue: Int, saturation: Int, lightness: Int) {
        sbHue.progress = hue
        sbSaturation.progress = saturation
        sbLightness.progress = lightness
    }

    private fun cancelAndFinish() {
        // The caller receives RESULT_CANCELED with no data, and no favorite is saved.
        this@RGBActivity.setResult(RESULT_CANCELED, null)
        finish()
    }
    /**
     * As with the HSL version, only changed values reach the listeners.
     */
    private fun setRgbProgress(red: Int, green: Int, blue: Int) {
        sbRed.progress = red
        sbGreen.progress = green
        sbBlue.progress = blue
    }

    /**
     * Anima, recibe el contenedor para aparecer animando y otro para desaparecer a la vez.
     */
    private fun animateContainers(showView: View, hideView: View) {
        // The incoming view starts transparent but visible, so the fade-in can be seen.
        showView.alpha = 0f
        showView.visibility = View.VISIBLE
        showView.animate()
                .alpha(1f)
                .setDuration(animDuration.toLong())
                .setListener(null)
        hideView.animate()
                .alpha(0f)
                .setDuration(animDuration.toLong())
                .setListener(HideViewOnAnimationEnd(hideView))
    }

    /**
     * Deshabilita las imágenes de colores favoritos que aún no se usan.
     */
    private fun disableUnusedFavs() {
        // Views at index favCount and above are disabled. With favCount 3, swatches 4 to 8 cannot
        // be clicked.
        for (i in favViews.indices) {
            if (i < favCount) continue
            favViews[i]!!.isEnabled = false
        }
    }

    /**
     * Devuelve el color elegido y lo guarda como favorito.
     */
    private fun confirmSelection() {
        // The padded hexValue is used while the hex field has focus, so the result is always the
        // color on screen and not a partial entry.
        val intent = Intent()
        val outputHex = if (etValueHex.hasFocus()) hexValue else etValueHex.text.toString()
        intent.putExtra("hexValue", outputHex)
        setResult(RESULT_OK, intent)
        // Saved before finish; the apply() in saveFavColor does not block on the write.
        saveFavColor(outputHex)
        finish()
    }

    /**
     * Called when a slider drag starts. Losing focus runs that field's focus listener, which
     * detaches its watcher and rewrites the text, so the slider can then update the field freely.
     */
    private fun clearEditFocus() {
        if (etValueHex.hasFocus()) etValueHex.clearFocus()
        else if (hslContainer.visibility == View.VISIBLE) {
            if (etHue.hasFocus()) etHue.clearFocus()
            if (etSaturation.hasFocus()) etSaturation.clearFocus()
            if (etLightness.hasFocus()) etLightness.clearFocus()
        } else {
            if (etValueR.hasFocus()) etValueR.clearFocus()
            if (etValueG.hasFocus()) etValueG.clearFocus()
            if (etValueB.hasFocus()) etValueB.clearFocus()
        }
    }
    //------------------------------------------------------------------------
    // Clases auxiliares
    //------------------------------------------------------------------------
    internal class HideViewOnAnimationEnd(private val view: View) : AnimatorListenerAdapter() {
        /**
         * GONE also removes the faded container from layout and touch handling, not just from
         * view.
         */
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
        }
    }

    //------------------------------------------------------------------------
    // Activity Lifecycle
    //------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain every id looked up below, or the lateinit and !! accesses fail.
        setContentView(R.layout.screen_rgb)

        //Asignar Views
        previewImage = findViewById(R.id.ivRgbThumb)

        // These are the three RGB bars, whose progress the listeners read as 0 to 255.
        sbRed = findViewById(R.id.seekbarRed)
        sbGreen = findViewById(R.id.seekbarGreen)
        sbBlue = findViewById(R.id.seekbarBlue)

        // EditTexts
        etValueR = findViewById(R.id.etRed)
        etValueG = findViewById(R.id.etGreen)
        etValueB = findViewById(R.id.etBlue)
        // The hex field has no watcher yet; the focus listener below attaches one.
        etValueHex = findViewById(R.id.etHex)

        // Barra Hue
        sbHue = findViewById(R.id.seekbarHue)

        etHue = findViewById(R.id.etHue)

        // Barra Saturation
        sbSaturation = findViewById(R.id.seekbarSaturation)

        // Etiqueta(editText) saturación
        etSaturation = findViewById(R.id.etSaturacion)

        // Barra Lightness
        sbLightness = findViewById(R.id.seekbarLightness)

        //  Etiqueta(editText) brillo
        etLightness = findViewById(R.id.etBrillo)

        hslContainer = findViewById(R.id.layoutHsl)
        rgbContainer = findViewById(R.id.layoutRgb)
        systemColorRG = findViewById(R.id.rgroup_colorMode)
        btCancel = findViewById(R.id.btnCancel)
        btOk = findViewById(R.id.btnOk)
        // The same duration is used for both halves of the cross-fade.
        animDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        //Asignar escuchas
        btCancel.setOnClickListener { cancelAndFinish() }
        btOk.setOnClickListener { confirmSelection() }
        // Swatches are found by name, "ivColorFav" plus 1 to 8, so renaming one of those ids makes
        // findViewById return null and the !! throw.
        for (i in favViews.indices) {
            favViews[i] = findViewById(resources.getIdentifier("ivColorFav" + (i + 1), "id", packageName))
            favViews[i]!!.setOnClickListener(this)
        }

        //COMPROBAR COLOR INICIAL
        val originalColorHex = intent.extras
        colorConverter = ColorConverter()
        // The caller must pass a "hexValue" extra, or this throws. The sliders are not set here;
        // onResume converts this value.
        hexValue = originalColorHex!!.getString("hexValue")!!
        // No watcher is attached yet, so this text does not move the sliders.
        etValueHex.setText(hexValue)

        // ** Listeners **

        // ** Widgets **
        // Valores Rojo, verde y azul.
        sbRed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only the green and blue bars change here, because the red bar's own gradient does
            // not depend on red.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                red = progress
                // A focused field is not rewritten, so the slider doesn't overwrite what the user
                // is typing.
                if (!etValueR.hasFocus()) etValueR.setText(progress.toString())
                setRgbBarGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
                setRgbBarGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
                previewImage!!.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN)
                tintRgbThumbs(red, green, blue)
                // The hex is recomputed and written unless the user is editing it, in which case
                // hexValue already holds the typed color.
                if (!etValueHex.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)
                    etValueHex.setText(hexValue)
                }
            }

            // Starting a drag ends any mode-switch suppression, moves focus off the fields and
            // removes the favorite highlight.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        sbGreen.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Mirrors the red listener, redrawing the red and blue bars.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                green = progress
                if (!etValueG.hasFocus()) etValueG.setText(progress.toString())
                setRgbBarGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
                setRgbBarGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
                previewImage!!.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN)
                tintRgbThumbs(red, green, blue)
                if (!etValueHex.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)
                    etValueHex.setText(hexValue)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        sbBlue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Mirrors the red listener, redrawing the red and green bars.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                blue = progress
                if (!etValueB.hasFocus()) etValueB.setText(progress.toString())
                setRgbBarGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
                setRgbBarGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
                previewImage!!.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_IN)
                tintRgbThumbs(red, green, blue)
                if (!etValueHex.hasFocus()) {
                    hexValue = colorConverter!!.rgbToHex(red, green, blue)
                    etValueHex.setText(hexValue)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Verificación al introducir valores a los tres editext ajustados a R,G y B
        etValueR.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_red ->
            if (!hasFocus_red) {
                // The watcher is detached before the field is rewritten with the clamped value, so
                // "300" shows as "255" without being parsed again.
                etValueR.removeTextChangedListener(redWatcher)
                etValueR.setText(red.toString())
            } else etValueR.addTextChangedListener(redWatcher)
        }
        // Next moves to the green field and selects its text so that typing replaces it. Returning
        // false leaves the rest of the action to the default handling.
        etValueR.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etValueG.requestFocus()
                etValueG.setSelection(0, etValueG.text.length)
            }
            false
        }
        etValueG.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_green ->
            if (!hasFocus_green) {
                etValueG.removeTextChangedListener(greenWatcher)
                etValueG.setText(green.toString())
            } else etValueG.addTextChangedListener(greenWatcher)
        }
        // Only the blue field's text is selected here; returning false leaves the focus move to
        // the default Next handling.
        etValueG.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) etValueB.setSelection(0, etValueB.text.length)
            false
        }
        etValueB.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_blue ->
            if (!hasFocus_blue) {
                etValueB.removeTextChangedListener(blueWatcher)
                etValueB.setText(blue.toString())
            } else etValueB.addTextChangedListener(blueWatcher)
        }
        etValueB.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Blue is the last RGB field, so Next hides the keyboard.
                val inputMngr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMngr.hideSoftInputFromWindow(etValueB.windowToken, 0)
            }
            false
        }
        etValueHex.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // On blur, the field shows the padded value; typing "ab" and leaving shows
                // "ab0000".
                etValueHex.removeTextChangedListener(hexWatcher)
                etValueHex.setText(hexValue)
            } else etValueHex.addTextChangedListener(hexWatcher)
        }

        //HUE
        setHueBarGradient()

        // These gradients are drawn from the starting field values; the sliders move to the real
        // color in onResume.
        setRgbBarGradient('r', Color.rgb(0, green, blue), Color.rgb(255, green, blue))
        setRgbBarGradient('g', Color.rgb(red, 0, blue), Color.rgb(red, 255, blue))
        setRgbBarGradient('b', Color.rgb(red, green, 0), Color.rgb(red, green, 255))
        sbHue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Setting the progress can fire this during a mode switch or the first resume. The
                // hex is written only when none of the three guards blocks it.
                hue = progress
                if (!etHue.hasFocus()) etHue.setText(progress.toString())
                // Both of the other HSL bars depend on hue, so both are redrawn.
                setSaturationGradient(progress.toFloat(), sbLightness.progress)
                setLightnessGradient(progress.toFloat(), sbSaturation.progress)
                if (!etValueHex.hasFocus() && !firstLoad && !textUpdating) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)
                    etValueHex.setText(hexValue)
                }
                // The preview uses hexValue even when it was not rewritten, so during the first
                // load it shows the incoming color.
                previewImage!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHueThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        sbSaturation.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Saturation changes only the lightness bar.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                saturation = progress
                if (!etSaturation.hasFocus()) etSaturation.setText(progress.toString())
                setLightnessGradient(sbHue.progress.toFloat(), progress)
                if (!etValueHex.hasFocus() && !firstLoad && !textUpdating) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)
                    etValueHex.setText(hexValue)
                }
                previewImage!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHueThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        sbLightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Lightness changes only the saturation bar.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                lightness = progress
                if (!etLightness.hasFocus()) etLightness.setText(progress.toString())
                setSaturationGradient(sbHue.progress.toFloat(), progress)
                if (!etValueHex.hasFocus() && !firstLoad && !textUpdating) {
                    hexValue = colorConverter!!.hslToHex(hue, saturation, lightness)
                    etValueHex.setText(hexValue)
                }
                previewImage!!.setColorFilter(Color.parseColor("#$hexValue"), PorterDuff.Mode.SRC_IN)
                tintHueThumbs(hexValue)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                textUpdating = false
                clearEditFocus()
                if (favViews[selectedFavIndex]!!.background != null) favViews[selectedFavIndex]!!.background = null
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Escuchas edittexts
        etHue.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_hue ->
            if (!hasFocus_hue) {
                // Same blur handling as the RGB fields, restoring the clamped hue.
                etHue.removeTextChangedListener(hueWatcher)
                etHue.setText(hue.toString())
            } else etHue.addTextChangedListener(hueWatcher)
        }
        // Selects the saturation text so that Next lets the user type over it.
        etHue.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) etSaturation.setSelection(0, etSaturation.text.length)
            false
        }

        etSaturation.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_saturation ->
            if (!hasFocus_saturation) {
                // Restores the clamped saturation once editing ends.
                etSaturation.removeTextChangedListener(saturationWatcher)
                etSaturation.setText(saturation.toString())
            } else etSaturation.addTextChangedListener(saturationWatcher)
        }
        // Selects the lightness text so that Next lets the user type over it.
        etSaturation.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) etLightness.setSelection(0, etLightness.text.length)
            false
        }

        etLightness.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus_lightness ->
            if (!hasFocus_lightness) {
                // Restores the clamped lightness once editing ends.
                etLightness.removeTextChangedListener(lightnessWatcher)
                etLightness.setText(lightness.toString())
            } else etLightness.addTextChangedListener(lightnessWatcher)
        }
        etLightness.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Lightness is the last HSL field, so Next hides the keyboard.
                val inputMngr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMngr.hideSoftInputFromWindow(etLightness.windowToken, 0)
            }
            false
        }

        // The mode switch runs only when the checked button changes.
        systemColorRG.setOnCheckedChangeListener { group, checkedId -> applyColorMode(checkedId) }
    }

    /**
     * Runs on every resume: the mode, sliders and swatch tints are rebuilt from preferences and
     * from hexValue, which after the first load holds the color being edited.
     */
    override fun onResume() {
        super.onResume()

        val preference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@RGBActivity)
        val preferenceColorMode = preference.getString("radioSelected", "hsl")
        // Establecer sliders
        if (preferenceColorMode == "hsl") {
            hslMode = true
            // Checking the button can run applyColorMode, which animates and saves the same mode
            // again.
            systemColorRG.check(R.id.rbtn_hsl)
            // The other container is hidden at once, without a fade.
            rgbContainer.visibility = View.GONE
            colorConverter!!.hexToHsl(hexValue).let {
                setHslValues(it[0], it[1], it[2])
            }
            setHslProgress(hue, saturation, lightness)
        } else {
            hslMode = false
            systemColorRG.check(R.id.rbtn_rgb)
            hslContainer.visibility = View.GONE
            colorConverter!!.hexToRgb(hexValue).let {
                setRgbValues(it[0], it[1], it[2])
            }
            setRgbProgress(red, green, blue)
        }
        // When nothing has been saved, eight copies of the default color are used. Empty trailing
        // pieces after the split are dropped.
        val concatenatedColors = preference.getString("concatenatedColors", favColorsJoined)
        val savedFavColors: Collection<String> = Regex(",").split(concatenatedColors!!, 0).dropLastWhile { it.isEmpty() }
        // Formar array colores
        favColors = savedFavColors.toTypedArray()
        // Teñir las imágenes de colores favoritos
        for (i in favColors.indices) {
            // Every swatch drawable is tinted with its stored color using SRC_IN.
            val filter = PorterDuffColorFilter(Color.parseColor("#" + favColors[i]), PorterDuff.Mode.SRC_IN)
            favViews[i]!!.drawable.colorFilter = filter
        }
        // Gestionar el seleccionado. Only the first resume restores the saved favorite; later
        // resumes keep the color being edited.
        favCount = preference.getInt("favColorsUsed", favCount)
        // With no favorites saved there is no stored selection to restore.
        if (favCount > 0 && firstLoad) {
            selectedFavIndex = preference.getInt("favColorSelected", 0)
            selectFavColor(selectedFavIndex)
        }
        // The unused slots stay disabled until enough colors have been saved to fill them.
        if (favCount < 8) disableUnusedFavs()
        // From here on, HSL slider moves rewrite the hex and favorite clicks change the color.
        firstLoad = false
    }
}
