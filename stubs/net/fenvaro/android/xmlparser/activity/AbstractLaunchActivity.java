package net.fenvaro.android.xmlparser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import config.PrivacyConfig;

/**
 * Stand-in for the maker's launch framework, which no registry serves: the splash screen. When
 * the application is a PrivacyConfig whose agreement is required and not yet given for its
 * current version, it starts the privacy screen; else it opens the main activity once launchDelay
 * ms have passed. Either way it finishes.
 */
public abstract class AbstractLaunchActivity extends AppCompatActivity {

    protected int launchDelay;

    protected abstract Class getMainActivityClass();

    protected abstract void startPrivacyActivity();

    protected void applyLaunchDelay() {
        launchDelay = 2000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLaunchDelay();
        if (getApplication() instanceof PrivacyConfig) {
            PrivacyConfig config = (PrivacyConfig) getApplication();
            // MainlandPrivacyActivity stores the version the user agreed to under this key.
            int agreed = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("privacy_agreed_version", 0);
            if (config.isAgreementRequired() && agreed != config.getPrivacyVersion()) {
                startPrivacyActivity();
                finish();
                return;
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, getMainActivityClass()));
            finish();
        }, launchDelay);
    }
}
