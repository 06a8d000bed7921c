/*
 * Launches the screen and checks its first state: the toolbar title, one row per entry of the
 * track titles array in order, and the idle "No track" and "0:00" texts.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePlayerWithItsTracksAndIdleControls() {
        Host host = new Host();
        Audioplayer_1610860105_5698e5514f activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Measuring and laying out gives the RecyclerView a size, so it binds rows; without that
        // findViewHolderForAdapterPosition returns null. 480 by 800 leaves room for all three
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audioplayer_1610860105_5698e5514f_track_titles);
        for (int i = 0; i < titles.length; i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_name);
            assertEquals(titles[i], name.getText().toString());
        }
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
