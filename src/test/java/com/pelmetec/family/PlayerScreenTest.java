/*
 * Runs each check on each of the three player activities in SCREENS, each in a new Host, and reads
 * what a user would see: list titles, dialog messages and toasts. info taps a row, waits for the
 * newest dialog that is showing and is not a ProgressDialog, closes it and returns its message.
 * file writes the text files that the stream test lists as tracks.
 */
package com.pelmetec.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * The three player screens, each job tried on each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Playlist files the tests check or write are named from each class's simple name plus
     * _playlist.json, so a class added here must use that name.
     */
    private static final Class<?>[] SCREENS = {Audioplayer_1602314731_79f5cf6f32.class,
            Audioplayer_1608954559_dfcbf89db5.class, Audioplayer_1608954721_a649903069.class};

    /** Taps the track and gives the message of dialog 2, which it then closes. */
    private static String info(Host host, ListActivity screen, int position) {
        screen.getListView().performItemClick(null, position, position);
        // A ProgressDialog shown while the info is gathered does not end the wait.
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Closed before the next tap, or the next call's wait could stop at this dialog, which
        // would still be the newest one showing.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static String file(Host host, String name, String text) throws IOException {
        File file = new File(host.app.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.getPath();
    }

    @Test
    public void firstStartExpandsTheSampleTracksAndALaterStartLoadsThem() {
        for (Class<?> screen : SCREENS) {
            // For example
            // com.pelmetec.family.Audioplayer_1608954559_dfcbf89db5.PlaylistManager.broadcast.,
            // built from the class's full name.
            String prefix = screen.getName() + ".PlaylistManager.broadcast.";
            Host host = new Host(prefix);
            String[] sample = host.app.getResources().getStringArray(R.array.sample_track_titles);
            assertEquals(Arrays.asList(sample), Arrays.asList(Host.titles(host.start(screen))));
            // The file is checked only after the save broadcast, which may come after the titles
            // are listed.
            host.awaitBroadcast(prefix + "PLAYLIST_SAVED");
            assertTrue(host.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());

            // Cleared so index 0 below is the first broadcast of the second start, which must load
            // the saved file.
            host.broadcasts.clear();
            assertEquals(Arrays.asList(sample), Arrays.asList(Host.titles(host.start(screen))));
            assertEquals(prefix + "PLAYLIST_LOADED", host.broadcasts.get(0).getAction());
        }
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sample_track_files);
        // Added once before the loop and keyed by the first sample file's path, so all three
        // screens see these tags; track 1 gets none.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Family");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "At Home");
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            ListActivity activity = host.start(screen);
            String tagged = info(host, activity, 0);
            assertTrue(tagged, tagged.startsWith("Title: Welcome\n") && tagged.contains("\nArtist: The Family\nAlbum: At Home\n"));
            assertEquals("Title: Bedtime story\nDescription: A story read aloud", info(host, activity, 1));
        }
    }

    @Test
    public void streamTrackInfoShowsItsPlaylistsEntries() throws Exception {
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            String lost = new File(host.app.getFilesDir(), screen.getSimpleName() + ".m3u").getPath();
            // Saved under the screen's own file name before start, so the screen loads these four
            // stream tracks instead of the samples: an m3u with an EXTINF line, a pls, an HTML
            // page and a path with no file yet.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("streams", "Streams").addTracks(
                    new String[] {file(host, "morning.m3u", "#EXTM3U\n#EXTINF:-1,Morning show\nhttp://radio.example.org/morning.mp3\n"),
                        file(host, "evening.pls", "[playlist]\nFile1=http://radio.example.org/evening.mp3\nTitle1=Evening show\n"),
                        file(host, "page.m3u", "<html><body>Not here</body></html>"), lost},
                    new String[] {"Morning", "Evening", "Page", "Lost"}, new String[] {"M", "E", "P", "L"},
                    new String[] {"stream", "stream", "stream", "stream"}).build())
                    .write(host.app, screen.getSimpleName() + "_playlist.json");
            ListActivity activity = host.start(screen);
            assertTrue(info(host, activity, 0).contains(": Morning show - http://radio.example.org/morning.mp3\n"));
            assertTrue(info(host, activity, 1).contains(": Evening show - http://radio.example.org/evening.mp3\n"));
            // A page with no entries, like a missing file, gives just the title and description.
            assertEquals("Title: Page\nDescription: P", info(host, activity, 2));
            assertEquals("Title: Lost\nDescription: L", info(host, activity, 3));
            // Creating the missing file later must not change track 3's info.
            file(host, screen.getSimpleName() + ".m3u", "http://radio.example.org/found.mp3\n");
            assertEquals("Title: Lost\nDescription: L", info(host, activity, 3));
        }
    }

    @Test
    public void progressDialogWithoutItemShowsTheError() {
        for (Class<?> screen : SCREENS) {
            Host host = new Host();
            // Clears toasts from the previous screen, so the count of 1 below is this screen's
            // own.
            ShadowToast.reset();
            // As when the screen is re-created while dialog 3 is up: no item is kept
            host.start(screen).showDialog(3);
            host.await(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
