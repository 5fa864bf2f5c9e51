/*
 * Turns lock-screen notification broadcasts into commands for the live stream service. A stop
 * broadcast starts StreamService with its stop action and a play broadcast starts it with its play
 * action, and each is followed by a streaming analytics event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.mix96buffalo.BROADCAST_PLAYER_STOP")) {
                Intent myIntent = new Intent(context, StreamService.class);
                myIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP");
                // ContextCompat uses startForegroundService on Android 8.0 and later and plain
                // startService on older versions.
                ContextCompat.startForegroundService(context, myIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.mix96buffalo.BROADCAST_PLAYER_PLAY")) {
                Intent myIntent = new Intent(context, StreamService.class);
                myIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, myIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
