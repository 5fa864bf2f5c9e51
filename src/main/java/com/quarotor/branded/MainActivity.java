/*
 * Launcher activity that only shows the podcast player dialog; the saved-state check stops a
 * recreated activity from showing a second dialog over the restored one.
 */
package com.quarotor.branded;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher's entry: shows the podcast player dialog.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new PodcastPlayerFragment().show(getSupportFragmentManager(), "podcastPlayer");
        }
    }
}
