package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import config.PrivacyConfig;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * Shows the privacy policy named by the application's PrivacyConfig. Agree stores the agreed
 * version, which the launch flow reads, and opens the main screen; decline closes the app.
 */
public class MainlandPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        PrivacyConfig config = (PrivacyConfig) getApplication();
        TextView title = findViewById(R.id.privacy_tv_title);
        title.setText(getString(R.string.privacy_title, config.getAppName()));
        TextView content = findViewById(R.id.privacy_tv_content);
        content.setText(getString(R.string.privacy_text, config.getPrivacyPolicyUrl()));

        findViewById(R.id.privacy_btn_agree).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("privacy_agreed_version", config.getPrivacyVersion()).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        findViewById(R.id.privacy_btn_decline).setOnClickListener(v -> finishAffinity());
    }
}
