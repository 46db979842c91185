/*
 * Runs a settings screen that loads its preferences from XML, keeps two brightness switches in
 * step, and applies the stored brightness level to the host activity's window while the screen is
 * resumed. When the full-brightness switch is turned off, the window's brightness goes back to the
 * value it had when the screen was created. On creation, if a network is available, the screen
 * asks the User Messaging Platform for consent status. That status decides whether a consent form
 * is shown and whether an interstitial ad is loaded, personalized or not. The loaded ad is shown
 * once when the user leaves through back or the toolbar's navigation button, and
 * InterstitialCallback clears the stored ad after it is shown.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.eldetra.apps.linternapantalla.R
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Acts as its own shared-preference listener, registered only between onResume and onPause, so
 * brightness changes made while the screen is not resumed are picked up by onResume instead.
 */
class BrightnessSettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var interstitialAd: InterstitialAd? = null
    private var preferenceScreen: PreferenceScreen? = null
    /**
     * Holds the activity window's attributes object captured in onCreatePreferences;
     * setScreenBrightness changes it and writes it back, so it must be set before onResume runs.
     */
    private lateinit var windowParams: WindowManager.LayoutParams
    /**
     * Window brightness at creation. In WindowManager.LayoutParams a negative value means no
     * override, so restoring it hands brightness back to the system setting.
     */
    private var originalBrightness: Float = 0f
    private var consentInformation: ConsentInformation? = null
    private var consentForm: ConsentForm? = null
    /**
     * Kept as a field because the preference is removed from the hierarchy at once, after which
     * findPreference can no longer reach it for addConsentPreference.
     */
    private var consentPreference: Preference? = null

    /**
     * Assigned in onCreate and read by the toolbar listener set up in onViewCreated, which runs
     * later.
     */
    private lateinit var backPressCallback: OnBackPressedCallback



    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferencias)
        preferenceScreen = getPreferenceScreen()

        // Must be looked up before removeConsentPreference, which needs this reference non-null.
        consentPreference = findPreference("eu_consent")
        // Eliminar del contexto general de la preferencia, se colocará únicamente cuando deba mostrarse
        removeConsentPreference()

        var context: Context = requireContext()
        // comprobando que hay conexión a internet antes de pedir el consentimiento
        if(isNetworkAvailable(context)){
            // Without a network no consent request is made, so no interstitial is loaded and
            // leaving the screen shows no ad.
            requestConsent(false)
        }


        windowParams = requireActivity().window.attributes
        originalBrightness = windowParams.screenBrightness
    }


    fun getInterstitialAd(): InterstitialAd? {
        return interstitialAd
    }

    fun setInterstitialAd(interstitialAd: InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dispatcher: OnBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Tied to this fragment's lifecycle, so the callback only receives back presses while the
        // fragment is started and is dropped when it is destroyed.
        backPressCallback = dispatcher.addCallback(this) {
            showInterstitialAd()
            // Disabling before re-dispatching lets the back press reach the next callback or the
            // activity's default handling; left enabled, onBackPressed would call this same block
            // again.
            backPressCallback.isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the preference fragment's root view is a LinearLayout; adding at index
        // 0 puts the toolbar above the preference list.
        val linearLayout = view as LinearLayout
        val toolbarLayout = LayoutInflater.from(requireContext()).inflate(R.layout.preferences_toolbar, linearLayout, false) as AppBarLayout
        linearLayout.addView(toolbarLayout, 0)
        // get access to the toolbar to attach any listeners/configurations
        val toolbar = toolbarLayout.getChildAt(0) as Toolbar
        toolbar.setNavigationOnClickListener { view ->
            showInterstitialAd()
            // As in the back callback, which would otherwise show the ad a second time.
            backPressCallback.isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }
    override fun onResume() {
        super.onResume()

        var shPrefer = getPreferenceScreen().sharedPreferences
        // Registered before the switch below is set, so a change to cbFullBrightnessControl made
        // here also reaches onSharedPreferenceChanged.
        shPrefer!!.registerOnSharedPreferenceChangeListener(this)

        // Preferencia brillo
        shPrefer = getPreferenceScreen().sharedPreferences
        // An unset cbBrillo counts as true, unlike in onSharedPreferenceChanged, where a missing
        // value counts as false.
        var brightness = shPrefer!!.getBoolean("cbBrillo", true)
        var brightnessControl = findPreference<SwitchPreference>("cbFullBrightnessControl")!!
        // Mirrors cbBrillo into the full-brightness switch, so turning brightness off also turns
        // full brightness off.
        brightnessControl.isChecked = brightness
        // Preferencia Full brillo
        shPrefer = getPreferenceScreen().sharedPreferences
        val fullBrightness = shPrefer!!.getBoolean("cbFullBrightnessControl", true)

        // Example: cbBrillo true, cbFullBrightnessControl true and fNivelBrillo 0.5 set the window
        // to half brightness; with no stored level, 1.0 gives full brightness.
        if (brightness && fullBrightness) {
            shPrefer = getPreferenceScreen().sharedPreferences
            val level = shPrefer!!.getFloat("fNivelBrillo", 1.0f)
            setScreenBrightness(level)
        }

    }

    private fun setScreenBrightness(brightnessLevel: Float) {
        windowParams.screenBrightness = brightnessLevel
        val window = requireActivity().window
        // Writing the attributes back is what applies the change; changing windowParams alone does
        // not update the window.
        window.attributes = windowParams
    }

    override fun onPause() {
        super.onPause()
        val shPrefer = getPreferenceScreen().sharedPreferences
        // Pairs with the registration in onResume so no preference callbacks arrive while the
        // screen is paused.
        shPrefer!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The new "cbBrillo" value is forwarded to the full-brightness switch. A missing
        // value counts as false.
        if (key == "cbBrillo") {
            val brillo: SwitchPreference = findPreference<SwitchPreference>("cbFullBrightnessControl")!!
            // modificamos el valor de la segunda para anularla en caso de que
            // la primera se desmarque.
            brillo.isChecked = sharedPreferences!!.getBoolean(key, false)
        }

        if (key == "cbFullBrightnessControl") {
            // An unset value counts as on, matching the default read in onResume.
            if (sharedPreferences!!.getBoolean(key, true)) {
                setScreenBrightness(sharedPreferences.getFloat("fNivelBrillo", 1.0f))
            }else{
                // se restaura el brillo que tenía la ventana al crear la pantalla
                setScreenBrightness(originalBrightness)


            }
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Dispatches on the clicked key; keys not listed fall through with no extra action.
        when (preference.key){
            "compartir" -> AppActions().share(requireContext())
            "calificar" -> AppActions().rate(requireContext())
            "acerca" -> AppActions().showAbout(requireContext())
            "masApps" -> AppActions().showMoreApps(requireContext())
            "eu_consent" -> showResetConsentDialog()
        }

        // The superclass result is still returned, so its default handling of the click is kept.
        return super.onPreferenceTreeClick(preference)
    }



    /* ================================ UMP Consent ============================================ */

    private fun requestConsent(resetConsent: Boolean){
        // The request states that the user is not under the age of consent.
        val consentParamters: ConsentRequestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Initialize the Google User Messaging Platform consent SDK
        consentInformation = UserMessagingPlatform.getConsentInformation(requireContext())
        if(resetConsent){
            // Reset only clears the stored consent state; no new status is requested here, so the
            // form comes back on the next request made from onCreatePreferences.
            consentInformation!!.reset()
        } else {
            consentInformation!!.requestConsentInfoUpdate(
                requireActivity(),
                consentParamters,
                { this.onConsentInfoUpdated() },
                { this.onConsentInfoError(it) }
            )
        }



    }
    /**
     * NOT_REQUIRED loads a personalized ad. Any other status shows the form only when one is
     * available; if none is available, no ad is loaded.
     */
    private fun onConsentInfoUpdated() {
        // según el estado del consentimiento, cargar el intersticial o pedir el formulario
        if(consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED){
            loadInterstitialAd(false)
        }else{
            // Cargar el formulario de consentimiento solo cuando hay uno disponible
            if(consentInformation!!.isConsentFormAvailable){
                showConsentForm()
            }
        }
    }


    /**
     * If the consent status cannot be fetched, a non-personalized ad is still loaded.
     */
    private fun onConsentInfoError(error: FormError) {
        // Manejar el error
        loadInterstitialAd(true)
    }
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network counts only if it has Wi-Fi, cellular or Ethernet
        // transport; older versions rely on NetworkInfo being connected and available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            return networkCapabilities != null && (
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.isAvailable
        }
    }
    private fun showConsentForm() {
        // Loads a consent form.
        context?.let {
            UserMessagingPlatform.loadConsentForm(
                it,
                { consentForm ->
                    this@BrightnessSettingsFragment.consentForm = consentForm
                    // REQUIRED shows the form, and its callback calls showConsentForm again so the
                    // status is rechecked. OBTAINED and NOT_REQUIRED load the ad, and UNKNOWN
                    // reloads the form. Any other value does nothing.
                    when(consentInformation!!.consentStatus){
                        // The form may finish loading after the user has left this screen;
                        // it is then not shown.
                        ConsentInformation.ConsentStatus.REQUIRED -> activity?.let { host ->
                            consentForm.show(
                                host,
                                { formError ->
                                    // Handle dismissal by reloading form.
                                    showConsentForm()
                                }
                            )
                        }
                        ConsentInformation.ConsentStatus.OBTAINED -> run {
                            // mostrar la preferencia para que el usuario pueda cambiar la decisión de consentimiento pulsando.
                            addConsentPreference()
                            loadInterstitialAd(false)
                        }
                        ConsentInformation.ConsentStatus.UNKNOWN -> run {
                            showConsentForm()
                        }
                        ConsentInformation.ConsentStatus.NOT_REQUIRED -> run {
                            loadInterstitialAd(false)
                        }
                    }
                },
                { formError ->
                    // Handle the error.
                    loadInterstitialAd(true)
                })
        }
    }
    private fun addConsentPreference() {
        // Requires a group keyed categoria_otros in the XML; the non-null assertion throws if it
        // is missing.
        val preferenceCategory = findPreference<PreferenceGroup>("categoria_otros")!!
        preferenceCategory.addPreference(consentPreference!!)
    }
    private fun removeConsentPreference() {
        val preferenceCategory = findPreference<PreferenceGroup>("categoria_otros")!!
        preferenceCategory.removePreference(consentPreference!!)
    }
    private fun showResetConsentDialog() {
        val alertDialog = AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.ump_reset_dialog_title)
            setMessage(R.string.ump_reset_dialog_message)
            setIcon(requireContext().applicationInfo.icon)
            // Not cancelable, so the dialog closes only through one of its two buttons.
            setCancelable(false)
            // Only the positive button acts; it resets consent through requestConsent(true).
            setPositiveButton(R.string.ump_reset_dialog_positive_button) { _, _ -> this@BrightnessSettingsFragment.requestConsent(true) }
            setNegativeButton(R.string.ump_reset_dialog_negative_button) { _, _ -> }
        }
        alertDialog.show()
    }






    /* ================================= Interstitial ad ======================================= */

    private fun showInterstitialAd() {
        // Shows the ad only if a load has succeeded and it has not yet been shown; otherwise
        // leaving just logs.
        if(interstitialAd != null){
            interstitialAd!!.show(requireActivity())
        } else {
            Log.d("MyInterstitial","The interstitial ad wasn't ready yet.")
        }
    }
    private fun loadInterstitialAd(nonPersonalized: Boolean){
        context?.let {
            // The SDK is initialized on each load; both steps are skipped when the fragment is
            // detached.
            MobileAds.initialize(it)
        }


        // Load an ad.
        context?.let {
            InterstitialAd.load(
                it,
                "ca-app-pub-0000000000000000/0000000000",
                buildAdRequest(nonPersonalized),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Handle the error.
                        Log.i("MyInterstitial", loadAdError.message)
                        // Clearing the ad on failure means leaving the screen shows nothing.
                        setInterstitialAd(null)
                    }
                    override fun onAdLoaded(ad: InterstitialAd) {
                        setInterstitialAd(ad)
                        Log.i("MyInterstitial", "onAdLoaded")
                        // The callback clears the stored ad once it is displayed, so
                        // showInterstitialAd cannot show the same ad twice.
                        interstitialAd!!.setFullScreenContentCallback(InterstitialCallback(this@BrightnessSettingsFragment))
                    }
                })
        }
    }
    private fun buildAdRequest(nonPersonalized: Boolean) : AdRequest{
        if(nonPersonalized){
            val extras = Bundle()
            // The npa extra set to 1 and passed through AdMobAdapter asks AdMob for
            // non-personalized ads; the other branch sends a plain request.
            extras.putString("npa", "1")
            return AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }else{
            return AdRequest.Builder()
                .build()

        }
    }

}
