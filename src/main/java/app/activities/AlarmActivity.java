/*
 * Shows a ringing alarm's message and channel logo over the lock screen, all taken from the
 * starting intent's extras, with two buttons. Stop ends the alarm. Play ends it and then starts
 * the player service intent carried in the extras. Either button closes the screen.
 */
package app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import app.R;
import app.services.AlarmService;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Shows a ringing radio alarm ({@link AlarmService}), also on the lock screen: its channel, to play
 * or to stop. Either stops the alarm.
 */
public final class AlarmActivity extends ActivityWithFragments {

    /**
     * Prefix of the extra keys below, which keeps them apart from other screens' extras.
     */
    private static final String ID = "e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity";

    @Param(type = Param.Type.INPUT, dataTypes = CharSequence.class)
    private static final String EXTRA_ALARM_MESSAGE = ID + ".ALARM_MESSAGE";

    @Param(type = Param.Type.INPUT, dataTypes = Uri.class)
    private static final String EXTRA_LOGO_URI = ID + ".LOGO_URI";

    /**
     * Started to play the alarm's channel.
     */
    @Param(type = Param.Type.INPUT, dataTypes = Intent.class)
    private static final String EXTRA_PLAYER_SERVICE_INTENT = ID + ".PLAYER_SERVICE_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder().setLayoutId(R.layout.activity__alarm);
        super.onCreate(savedInstanceState);

        // Lets the window show above the keyguard and wakes the screen, since the alarm can ring
        // while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.activity__alarm__text__message)).setText(intent.getCharSequenceExtra(EXTRA_ALARM_MESSAGE));
        ((SimpleDraweeView) findViewById(R.id.activity__alarm__drawee__logo)).setImageURI((Uri) intent.getParcelableExtra(EXTRA_LOGO_URI));
        findViewById(R.id.activity__alarm__cmd__stop).setOnClickListener(view -> stopAlarm(null));
        // When the starting intent has no player intent, the extra is null and play does the same
        // as stop.
        findViewById(R.id.activity__alarm__cmd__play).setOnClickListener(view ->
                stopAlarm(intent.getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT)));
    }//onCreate()

    /**
     * Stops the alarm, starts the player's intent if given, and closes.
     */
    private void stopAlarm(@Nullable Intent playerServiceIntent) {
        // The alarm is told to stop before the player starts, and the screen closes last.
        AlarmService.IntentBuilder.newAlarmTerminator(this).start();
        if (playerServiceIntent != null) startService(playerServiceIntent);
        finish();
    }//stopAlarm()

}
