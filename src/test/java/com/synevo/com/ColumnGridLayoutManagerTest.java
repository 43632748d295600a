/*
 * Tests how ColumnGridLayoutManager picks a span count from the width of its RecyclerView. The
 * class config gives a tablet display 1280 pixels wide; one test overrides it with a phone. Each
 * case lays out a RecyclerView of a chosen width in a plain activity, attaches the manager with a
 * default of 2, and idles the main looper so layout runs. On a tablet the expected counts are
 * those whose column width is nearest the screen width divided by the default, 640 pixels here; on
 * a phone the default is kept.
 */
package com.synevo.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private int screenWidth;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Read from the configured display: 1280 under the class config.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** A RecyclerView of the given width, laid out, that gets the layout manager afterwards. */
    private int spanCountOnLaidOutView(int width) {
        RecyclerView recyclerView = show(width);
        idle();
        // Checks that the requested width took effect, since every expected count depends on it.
        assertEquals(width, recyclerView.getWidth());
        // The manager is attached only after a layout, so the view's width is already known.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    private RecyclerView show(int width) {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return recyclerView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-port-mdpi")
    public void phoneKeepsTheDefault() {
        // On a phone the default of 2 stays, even at twice the screen width.
        assertEquals(2, spanCountOnLaidOutView(screenWidth * 2));
    }

    @Test
    public void tabletPicksTheCountWhoseColumnIsNearestScreenWidthByDefault() {
        assertEquals(2, spanCountOnLaidOutView(screenWidth));
        // At 2560 pixels, 4 columns of 640 match the 640-pixel column that 2 gives at 1280.
        assertEquals(4, spanCountOnLaidOutView(screenWidth * 2));
    }

    @Test
    public void attachedBeforeTheFirstLayoutRecomputesOnceAfterIt() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(screenWidth * 2, ViewGroup.LayoutParams.MATCH_PARENT));
        // No layout has run before the looper idles, so the width is 0 and the default stands.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(2, layoutManager.getSpanCount());

        idle();
        // The first layout at 2560 pixels gives 4.
        assertEquals(4, layoutManager.getSpanCount());

        // A second recompute would take 4 as the default and give 8.
        recyclerView.requestLayout();
        idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void tieKeepsTheSmallerCount() {
        assertEquals(1280, screenWidth);
        int width = screenWidth * 6 / 5; // 1536: columns of 768 (2) and 512 (3), both 128 off 640
        int target = screenWidth / 2;
        // Both candidates are the same distance from the 640 target, so this width exercises the
        // tie rule.
        assertEquals(width / 2 - target, target - width / 3);
        // The smaller count wins the tie.
        assertEquals(2, spanCountOnLaidOutView(width));
    }
}
