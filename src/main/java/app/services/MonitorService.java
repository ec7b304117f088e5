/*
 * Runs as a sticky, unbound service. When the user removes the app's task, it stores -1 as the
 * last working radio region and then stops itself.
 */
package app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.utils.AppSettings;

/**
 * Sticky service that resets the user's last working radio region when the app's task is removed.
 */
public final class MonitorService extends Service {

    private static final String ID = "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service.
        return null;
    }//onBind()

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("RUY_28F9AB10_44", ID + "::onCreate()");
    }//onCreate()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RUY_28F9AB10_44", ID + "::onStartCommand()");

        // Sticky, so the system recreates the service after killing it, and it stays in place to
        // see the task being removed.
        return START_STICKY;
    }//onStartCommand()

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d("RUY_28F9AB10_44", ID + "::onTaskRemoved()");

        AppSettings.setUserLastWorkingRadioRegionId(this, -1L);

        stopSelf();
    }//onTaskRemoved()

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("RUY_28F9AB10_44", ID + "::onDestroy()");
    }//onDestroy()

}
