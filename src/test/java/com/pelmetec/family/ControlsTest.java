/*
 * Checks layout helpers under Robolectric: the span count of a ColumnGridLayoutManager on the
 * default and on a wide screen, also after its RecyclerView is detached and attached again, and
 * that a CustomCheckboxPreference's title may wrap onto more than one line.
 */
package com.pelmetec.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** Lays out a grid of 2 columns that fills an activity and re-attaches it that many times; gives its span count. */
    static int laidOutSpanCount(int reattachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout passes, so the span count read later is
        // the one set during layout.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < reattachments; i++) {
            ViewGroup parent = (ViewGroup) recyclerView.getParent();
            parent.removeView(recyclerView);
            parent.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    public void spanCountKeepsColumnsOnNarrowScreens() {
        // On the test's default screen, the 2 columns asked for are expected to stay.
        assertEquals(2, laidOutSpanCount(0));
    }

    @Test
    public void spanCountFitsTheBaseColumnWidthOnWideScreens() {
        // 1200 pixels at mdpi, base width 600: columns of 300 pixels, so 4 of them.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-mdpi");
        assertEquals(4, laidOutSpanCount(0));
    }

    @Test
    public void reattachedGridKeepsTheColumnsAskedFor() {
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp-mdpi");
        // Two detach and attach rounds are expected to give the same 4 columns as a single layout.
        assertEquals(4, laidOutSpanCount(2));
    }

    @Test
    public void checkboxTitleWrapsAfterBinding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        // A null view to reuse makes the preference build a fresh view, whose title is found by
        // the framework's title id.
        TextView title = preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
