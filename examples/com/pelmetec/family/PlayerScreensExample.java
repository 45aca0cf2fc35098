package com.pelmetec.family;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the three player screens twice, playing the host's part for the playlist managers they
 * start, and prints each screen's list: the first start expands and saves the sample tracks, the
 * second loads the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensExample {
    @Test
    public void showScreens() {
        Host host = new Host();
        Class<?>[] screens = {Audioplayer_1602314731_79f5cf6f32.class, Audioplayer_1608954559_dfcbf89db5.class,
                Audioplayer_1608954721_a649903069.class};
        // Every screen's first start runs before any second start, so each second start finds the
        // playlist file its first start saved.
        for (String start : new String[] {"first start", "second start"}) {
            for (Class<?> screen : screens) {
                System.out.println(screen.getSimpleName() + ", " + start + ":");
                // The list printed is the titles of the playlist the started screen shows.
                for (String title : Host.titles(host.start(screen))) {
                    System.out.println("    " + title);
                }
            }
        }
    }
}
