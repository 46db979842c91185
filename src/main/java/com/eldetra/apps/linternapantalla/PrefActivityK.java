/*
 * Shows the brightness settings screen without a title bar, going fullscreen below Android M. It
 * places a BrightnessSettingsFragment directly in the window's content view without inflating a
 * layout.
 */
package com.eldetra.apps.linternapantalla;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.BrightnessSettingsFragment;

public final class PrefActivityK extends AppCompatActivity {

    private BrightnessSettingsFragment prefsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content,prefsFragment = new BrightnessSettingsFragment());
        ft.commit();
    }

}
