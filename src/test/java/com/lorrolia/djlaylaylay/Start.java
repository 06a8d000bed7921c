/*
 * Lays the window out at 720 by 1280 pixels, which is the configured 360 by 640 dp at xhdpi's 2x
 * density, before printing and drawing it. It waits for the list to have items first, so the
 * printout and the picture show the loaded tracks.
 */
package com.lorrolia.djlaylaylay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: `mvn test -Dtest=Start` launches the launcher activity under Robolectric with the
 * real services, prints what the screen shows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audioplayer_1610860105_5698e5514f activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View window = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full bitmap size whatever its content wants.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The cast gives access to each row's AudioItem, with its title and description.
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println("Track " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode this draws real pixels into the bitmap.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under mvn; PNG
        // is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the window as target/screen.png");
    }

    private static CharSequence text(Audioplayer_1610860105_5698e5514f activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
