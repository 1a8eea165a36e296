/*
 * Launches the app's screen under Robolectric, then prints the toolbar title, the control texts,
 * the content descriptions of the visible buttons and the text of every row laid out. It then
 * draws the whole window into a bitmap and saves it as a PNG. The native graphics mode is set so
 * that drawing produces real pixels. The w360dp-h640dp-xhdpi qualifiers fix the screen size, and
 * that size decides how many rows exist to print.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android's part under Robolectric. It launches the app's launcher screen, prints what
 * the screen shows and writes a picture of it to target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The Host builds the activity; get() returns the launched screen with its window already
        // laid out, so the sizes used further down are non-zero.
        Audio528622 screen = new Host().launch().get();
        View window = screen.getWindow().getDecorView();

        System.out.println("Toolbar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Controls: title \"" + text(window, R.id.track_title) + "\", time "
                + text(window, R.id.time_current) + " / " + text(window, R.id.time_total) + ", buttons "
                + buttons(screen.findViewById(R.id.music_controls), new StringBuilder()));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows currently attached, i.e. those that fit on the 640dp
        // screen, not every track in the playlist.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i), R.id.track_name)
                    + " - " + text(list.getChildAt(i), R.id.track_description));

        // ARGB_8888 keeps transparency, and the bitmap takes the decor view's size, so the picture
        // covers the status area and the content alike.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // try-with-resources closes the file even if compress throws; the target directory is the
        // one Maven builds into.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static CharSequence text(View parent, int id) {
        // The id must name a TextView inside parent; otherwise the cast or the null lookup throws.
        return ((TextView) parent.findViewById(id)).getText();
    }

    /**
     * Walks the tree depth first and appends "[description]" for each leaf view that has a content
     * description and is VISIBLE. Only the leaf's own visibility is checked. The same builder is
     * returned so the call can sit inside string concatenation.
     */
    private static StringBuilder buttons(View view, StringBuilder names) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), names);
        } else if (view.getContentDescription() != null && view.getVisibility() == View.VISIBLE) {
            names.append('[').append(view.getContentDescription()).append(']');
        }
        return names;
    }
}
