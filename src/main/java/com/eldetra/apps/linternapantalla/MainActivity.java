/*
 * Hosts FragmentVista and a banner ad, routes options-menu entries to AppActions or the settings
 * screen, and holds a screen wake lock while the preference "cbEApagado" is on. On stop it saves
 * the fragment's colour and mode under "nColor" and "sTipoLuz", which the fragment reads back in
 * its onResume. setFuncion forwards a clicked view to the fragment's onControlClick, and the
 * fragment calls mostrarMenu to open the options menu.
 */
package com.eldetra.apps.linternapantalla;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.settings.AppActions;

public class MainActivity extends FragmentActivity {
	
	FragmentVista fragmentVista;
	
	private PowerManager.WakeLock wl;
	boolean keepScreenOn = false;
	
	public void openSettings() {
		Intent launchPreferencesIntent = new Intent(this, PrefActivityK.class);
		startActivity(launchPreferencesIntent); 
	}

	public void mostrarMenu(View v) {
		openOptionsMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_vista);
		
		// Volume keys then adjust the media stream, which MediaPlayer uses by default for the
		// click sounds.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Looked up right after setContentView; onStop and setFuncion rely on this reference being
		// non-null.
		fragmentVista = (FragmentVista) getSupportFragmentManager().findFragmentById(R.id.frVista);

		MobileAds.initialize(this);
		
		// Iniciamos ADS
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once here but acquired only in onResume when the preference allows it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ERS");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Handled items fall through to return true; unknown ids return the superclass result.
		if (id == R.id.action_settings) {
			openSettings();
		} else {
			if(id == R.id.compartir)
				new AppActions().share(this);
			else {
				if(id == R.id.calificar)
					new AppActions().rate(this);
				else {
					if(id == R.id.action_about)
						new AppActions().showAbout(this);
					else {
						if(id == R.id.masApps)
							new AppActions().showMoreApps(this);
						else {
							return super.onOptionsItemSelected(item);
						}
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to keeping the screen on; the isHeld checks keep acquire and release paired so
		// a resume never stacks a second hold.
		keepScreenOn = appSettings.getBoolean("cbEApagado", true);
		
		if(keepScreenOn) {
			if(!wl.isHeld()) {
				wl.acquire();
			}
		} else {
			if(wl.isHeld()) {
				wl.release();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Reads the fragment fields directly; these are the values FragmentVista.onResume loads on
		// the next start.
		editor.putInt("nColor", fragmentVista.colorIndex);
		editor.putString("sTipoLuz", fragmentVista.lightType);
		editor.commit();
		
		// Released on every stop, so onResume reacquires it on return.
		if(wl.isHeld()) {
			wl.release();
		}
	}

	public void setFuncion(View v) {
		fragmentVista.onControlClick(v);
	}
}
