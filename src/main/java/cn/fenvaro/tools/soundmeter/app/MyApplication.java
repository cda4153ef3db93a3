/*
 * Application class that runs AppInitializer on the base context before onCreate and keeps a
 * static handle to itself for code without a Context. It answers the PrivacyConfig questions with
 * fixed values: agreement not required, version 1, no privacy items and crash reporting off.
 */
package cn.fenvaro.tools.soundmeter.app;

import android.content.Context;

import privacy.PrivacyItem;
import config.PrivacyConfig;
import startup.AppInitializer;
import store.PrivacyItemStore;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

public class MyApplication extends AbstractApplication implements PrivacyConfig {

    /**
     * Null until onCreate runs, so code that runs earlier, such as AppInitializer.init in
     * attachBaseContext or a ContentProvider, must use the Context it is given.
     */
    public static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        //attachBaseContext --> ContentProvider --> Application.onCreate()
        super.attachBaseContext(base);
        // Initialize as early as possible, before onCreate().
        AppInitializer.init(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public String getAppName() {
        return "SoundMeter1";
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return "https://privacy-policy.example/text/SoundMeter1.txt";
    }

    @Override
    public boolean isAgreementRequired() {
        return false;
    }

    @Override
    public int getPrivacyVersion() {
        return 1;
    }

    @Override
    public List<PrivacyItem> getPrivacyItems() {
        // Each call clears PrivacyItemStore and hands back a new, empty list.
        ArrayList<PrivacyItem> items = new ArrayList<>();
        PrivacyItemStore.reset();

        return items;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return false;
    }
}
