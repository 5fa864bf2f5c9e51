package com.quarotor.branded;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartShowsTheSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.deleteAll();
            r.copyToRealm(new Podcast("p1", "http://localhost/p1.mp3", "Morning Show", "Mornings", null, null));
        });
        BrandedApplication.getContext().setSelectedPodcastURL("http://localhost/p1.mp3");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("podcastPlayer");
        TextView title = dialog.getDialog().findViewById(R.id.titleTextView);
        assertEquals("Morning Show", title.getText().toString());
    }
}
