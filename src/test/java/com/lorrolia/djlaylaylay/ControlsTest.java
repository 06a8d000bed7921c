/*
 * Robolectric tests for ColumnGridLayoutManager's span count and for how a
 * CustomCheckboxPreference title is laid out. Each test builds its views inside a bare activity.
 * It then drains the main looper, so posted layout work runs before the asserts. The grid tests
 * expect the manager's count of 4 to become 5 on an 800 px wide screen, but only once the
 * RecyclerView has a width. On a small screen the count stays at 4.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * At mdpi one dp is one pixel, so this screen is 800 px wide and the view attached below is
     * 1000 px wide.
     */
    private static final String LARGE = "w800dp-h1280dp-xlarge-mdpi"; // screen 800 px wide

    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly set up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ColumnGridLayoutManager manager;

    private static void idle() {
        // Runs every message already due on the main looper, such as layout passes that were
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Attaches a RecyclerView 1000 px wide with 4 columns; measured: laid out before attaching
    private int attach(boolean measured) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Lets the content view attach before the RecyclerView is added, so adding it counts as an
        // attach to a live window.
        idle();
        RecyclerView view = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(manager);
        if (measured) {
            // Gives the view its 1000 px width before it attaches. Without this, its width stays 0
            // until the first layout pass.
            view.layout(0, 0, 1000, 100);
        }
        root.addView(view, new FrameLayout.LayoutParams(1000, 100));
        // Read before any idle, so it shows what the manager decided at attach time.
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = LARGE)
    public void largeScreenPicksColumnsClosestToScreenWidthPerColumn() {
        // This matches 800 px over 4 columns, which gives 200 px a column, and 1000 / 200 = 5.
        assertEquals(5, attach(true));
        // Attached again, as after a rotation, it starts from the given count and not from its last result
        RecyclerView view = manager.recyclerView.get();
        FrameLayout root = (FrameLayout) view.getParent();
        root.removeView(view);
        root.addView(view);
        // Starting from 5 would give 160 px a column and 1000 / 160 ≈ 6, so 5 shows the manager
        // restarted from 4.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-small-mdpi")
    public void smallScreenKeepsCount() {
        assertEquals(4, attach(true));
    }

    @Test
    @Config(qualifiers = LARGE)
    public void unmeasuredViewKeepsCountUntilLaidOut() {
        // No width at attach, so the given count is kept.
        assertEquals(4, attach(false));
        // Runs the layout pass queued by adding the view; only after it does the width become
        // known.
        idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void boundPreferenceTitleWraps() {
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Keep downloaded tracks when the playlist is refreshed");
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        activity.setContentView(list);
        idle();
        // The first row holds the preference, and its title view uses the framework's
        // android.R.id.title id.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // More than one allowed line is what lets the long title wrap.
        assertTrue(title.getMaxLines() > 1);
    }
}
