/*
 * Runs NetworkUtil.init once per process, before any activity, service or receiver is created.
 */
package net.talnevik.soundtrackofpes2015;

import android.app.Application;

public class SoundtrackApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
