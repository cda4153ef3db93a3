/*
 * Launch screen for the shared launch flow: it names MainActivity as the screen to open, starts
 * MainlandPrivacyActivity when the base flow asks for the privacy step, and sets the launch delay.
 */
package cn.fenvaro.tools.soundmeter.app;

import android.content.Intent;

import cn.fenvaro.tools.soundmeter.activity.MainActivity;
import cn.fenvaro.tools.soundmeter.activity.MainlandPrivacyActivity;

import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

/**
 * @describe 启动页
 */
public class LaunchActivity extends AbstractLaunchActivity {
    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void startPrivacyActivity() {
        startActivity(new Intent(this, MainlandPrivacyActivity.class));
    }
    //延时3.5秒
    @Override
    protected void applyLaunchDelay() {
        super.applyLaunchDelay();
        // Assigned after the super call, so this value replaces whatever the base method set.
        launchDelay = 3500;
    }

}
