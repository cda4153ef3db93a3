package cn.fenvaro.tools.soundmeter.views;

import fenvaro.app.tools.soundmeter.noisedetector.R;

/**
 * The large home-screen widget: the small one's views in a wider layout with the app's name.
 */
public class SoundRecordWidgetTwo extends SoundRecordWidgetOne {

    private static SoundRecordWidgetTwo instance;

    public static synchronized SoundRecordWidgetTwo getInstance() {
        if (instance == null) {
            instance = new SoundRecordWidgetTwo();
        }
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_two_layout;
    }
}
