/*
 * Turns each received broadcast into one tab-separated message of file name, status and error, and
 * sends it to the game's DownloadService object through UnitySendMessage.
 */
package com.unity3d.backgrounddownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Hands each download result that DownloadRunnable broadcasts on to the game.
 */
public class CompletionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // String concatenation turns a missing extra into the text null, so the game always gets
        // three fields; on success the tests expect status s and an empty error.
        UnityPlayer.UnitySendMessage("DownloadService", "OnDownloadComplete",
                intent.getStringExtra("filename") + "\t" + intent.getStringExtra("status") + "\t" + intent.getStringExtra("err"));
    }
}
