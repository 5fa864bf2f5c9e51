/*
 * Builds MainActivity through Robolectric, finds the player dialog by its fragment tag, walks the
 * dialog window's views for their texts, and draws that window into a bitmap that it saves as PNG.
 */
package com.quarotor.branded;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start, run by the README's command: the manifest's Application, then MainActivity as
 * the launcher starts it, with one stored podcast selected (this code has no feed loader). Prints
 * the dialog's texts and writes its window to target/podcast-player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast podcast = harness.storePodcast("podcast-1", "Morning Interview", 60);
        harness.app.setSelectedPodcastURL(podcast.getPodcastURL());
        // The saved fraction makes the dialog's seek bar open part-way through rather than at the
        // start.
        PodcastService.savePodcastProgress(0.3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that the launch posted to the main looper; the dialog fragment is looked
        // up only after it runs.
        ShadowLooper.idleMainLooper();
        PodcastPlayerFragment dialog = (PodcastPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("podcastPlayer");
        View window = dialog.getDialog().getWindow().getDecorView();
        printTexts(window);
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
        // Canvas draw real pixels.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream png = new FileOutputStream("target/podcast-player.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/podcast-player.png");
    }

    /**
     * Depth-first walk: a TextView, including subclasses such as Button, is printed and not
     * descended into, and other views that are not groups are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
