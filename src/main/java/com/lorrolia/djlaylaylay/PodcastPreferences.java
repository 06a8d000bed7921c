/*
 * Reads the chosen player type from the app's private preferences file; the class holds no state
 * and cannot be instantiated.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The player type chosen in the app's preferences; STREAM unless another one was stored
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.lorrolia.djlaylaylay.PodcastPreferences", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()) : PlayerType.STREAM.name();
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
