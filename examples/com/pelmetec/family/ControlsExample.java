/*
 * Runs under Robolectric with a wide mdpi screen and prints two results: the column count the grid
 * helper reports for a two-column grid, and whether a checkbox preference with a long title lays
 * that title out on more than one line. The second part builds a real preference activity, adds
 * one preference, lets the main looper run, then inflates that preference's row to read its title
 * view.
 */
package com.pelmetec.family;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls made for the app's screens, on a wide screen: a grid that takes more columns,
 * and a checkbox preference whose title wraps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-mdpi")
public class ControlsExample {
    /**
     * Gives Robolectric a concrete activity class to build and set up.
     */
    public static class SettingsActivity extends PreferenceActivity {
    }

    @Test
    public void showControls() {
        System.out.println("Grid of 2 columns on a 1200dp wide mdpi screen: " + ControlsTest.laidOutSpanCount(0) + " columns");

        PreferenceActivity preferenceActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = preferenceActivity.getPreferenceManager().createPreferenceScreen(preferenceActivity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(preferenceActivity);
        preference.setTitle("Download new episodes automatically, over Wi-Fi and mobile data alike");
        screen.addPreference(preference);
        preferenceActivity.setPreferenceScreen(screen);
        // Runs the work posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = preferenceActivity.getListView();
        TextView title = list.getAdapter().getView(0, null, list).findViewById(android.R.id.title);
        System.out.println("Preference \"" + title.getText() + "\": title wraps = " + !title.isSingleLine());
    }
}
