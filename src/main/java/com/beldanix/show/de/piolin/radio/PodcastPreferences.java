package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen. Its one choice is how an episode plays: streamed from its URI, or
 * downloaded into the cache first and then played from the file.
 */
public class PodcastPreferences extends PreferenceActivity {

    /** Key of the choice in the default shared preferences; its values are "stream" and "download". */
    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /**
     * @param context {@link Context}
     * @return {@link PlayerType} chosen on this screen, STREAM until something else is chosen
     */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_TYPE, "stream");
        return "download".equals(value) ? PlayerType.DOWNLOAD : PlayerType.STREAM;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
