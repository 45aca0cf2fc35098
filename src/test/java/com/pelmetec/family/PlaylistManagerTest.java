/*
 * Runs each check on each of four PlaylistManager service classes, which do the same jobs under
 * partly different method names; a Manager record binds one class's static methods, so a single
 * test body drives all four. Requests are intents handed to Host.deliver. They are built from the
 * class's load intent with the action swapped, or by SamplePlaylist for expansion. Results are
 * read from broadcasts named by the prefix, then broadcast., then a name, with extras under EXTRA.
 * Tests set the current playlist directly, to null when they want a failure.
 */
package com.pelmetec.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four PlaylistManager services, each job tried on each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All four classes use this one prefix for extra keys, unlike actions and broadcasts; STATUS,
     * for example, is com.pelmetec.family.PlaylistManager.extra.STATUS.
     */
    private static final String EXTRA = "com.pelmetec.family.PlaylistManager.extra.";

    /** What tells one manager from another. */
    private static final class Manager {
        final String prefix;
        /**
         * Builds a load request for a file name; request and classOf reuse it as the base of other
         * intents.
         */
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the last two classes, isLoading and isSaving are bound to isLoadingOrExpanding and
         * isSavingOrExpanding, and the status test holds all four classes to one table.
         */
        final Predicate<ContextWrapper> isLoading, isExpanding, isSaving;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(String prefix, BiFunction<Context, String, Intent> load, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isExpanding,
                Predicate<ContextWrapper> isSaving, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.prefix = prefix;
            this.load = load;
            this.status = status;
            this.isLoading = isLoading;
            this.isExpanding = isExpanding;
            this.isSaving = isSaving;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1602314724_5f0a968719_PlaylistManager.getActionPrefix(),
                Audioplayer_1602314724_5f0a968719_PlaylistManager::createLoadIntent,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::readStatus,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::isLoading,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::isExpanding,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::isSaving,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1602314724_5f0a968719_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1602314731_79f5cf6f32_PlaylistManager.getActionPrefix(),
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::createLoadIntent,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::getStatus,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::isLoading,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::isExpanding,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::isSaving,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1602314731_79f5cf6f32_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1608954559_dfcbf89db5_PlaylistManager.getActionPrefix(),
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::createLoadIntent,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::readStatus,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::isExpanding,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1608954559_dfcbf89db5_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1608954721_a649903069_PlaylistManager.getActionPrefix(),
                Audioplayer_1608954721_a649903069_PlaylistManager::newLoadIntent,
                Audioplayer_1608954721_a649903069_PlaylistManager::readStatus,
                Audioplayer_1608954721_a649903069_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1608954721_a649903069_PlaylistManager::isExpanding,
                Audioplayer_1608954721_a649903069_PlaylistManager::isSavingOrExpanding,
                Audioplayer_1608954721_a649903069_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1608954721_a649903069_PlaylistManager::setCurrentPlaylist),
    };

    /**
     * A one-track file playlist; its description, The A, is what the load test finds after reading
     * it back.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Title " + id)
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"The A"}, new String[] {"file"})
                .build();
    }

    /** A request to the manager's service with that action. */
    private static Intent request(Manager manager, Context context, String action, String filename) {
        // Copies the load intent, keeping its target and extras, and replaces only the action, so
        // SAVE becomes the prefix plus action.SAVE; the cancel test passes a null file name.
        return new Intent(manager.load.apply(context, filename)).setAction(manager.prefix + "action." + action);
    }

    private static Intent expand(Manager manager, Context context, String filename) {
        return SamplePlaylist.createExpandIntent(context, classOf(manager, context), manager.prefix, filename);
    }

    private static Class<?> classOf(Manager manager, Context context) {
        try {
            // Reads the class name from a load intent's component, so each load intent must name
            // its service explicitly; the checked exception becomes an AssertionError, so callers
            // need no throws clause.
            return Class.forName(manager.load.apply(context, "").getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the request and waits for the manager's broadcast of that name. */
    private static Intent answer(Host host, Manager manager, Intent request, String broadcast) {
        // Cleared first so index 0 in the callers refers to this request's first broadcast.
        host.broadcasts.clear();
        host.deliver(request);
        return host.awaitBroadcast(manager.prefix + "broadcast." + broadcast);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            Host host = new Host(manager.prefix + "broadcast.");
            new Playlist.PlaylistLoader(playlist("saved")).write(host.app, "saved.json");
            // A successful load reports the playlist id, makes the read playlist current and
            // leaves the stored status FRESH.
            Intent loaded = answer(host, manager, manager.load.apply(host.app, "saved.json"), "PLAYLIST_LOADED");
            assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertArrayEquals(new String[] {"The A"}, manager.current.get().descriptions);
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));

            assertEquals("NOT_FOUND", answer(host, manager, manager.load.apply(host.app, "missing.json"),
                    "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // An empty file name gives an error, not a missing-playlist answer.
            assertEquals("ERROR_LOADING", answer(host, manager, manager.load.apply(host.app, ""), "ERROR")
                    .getStringExtra(EXTRA + "STATUS"));
            // After this sleep the file is at least 2 ms old, so a maximum age of 1 ms makes the
            // otherwise loadable saved.json STALE.
            Thread.sleep(2);
            assertEquals("STALE", answer(host, manager, manager.load.apply(host.app, "saved.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        for (Manager manager : MANAGERS) {
            Host host = new Host(manager.prefix + "broadcast.");
            manager.setCurrent.accept(new Playlist.PlaylistExpander("base", "Base").build());
            // The call waits for PLAYLIST_SAVED, yet the first broadcast must be
            // PLAYLIST_EXPANDED, so expansion is reported before the save.
            answer(host, manager, expand(manager, host.app, "expanded.json"), "PLAYLIST_SAVED");
            assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction());
            String[] files = host.app.getResources().getStringArray(R.array.sample_track_files);
            assertArrayEquals(files, manager.current.get().files);
            assertSame(manager.current.get(), AudioService.playlist);

            manager.setCurrent.accept(null);
            // Reloading the saved expansion with no current playlist gives the sample files back.
            answer(host, manager, manager.load.apply(host.app, "expanded.json"), "PLAYLIST_LOADED");
            assertArrayEquals(files, manager.current.get().files);

            manager.setCurrent.accept(null);
            // Expansion needs a current playlist; with none it reports ERROR_EXPANDING.
            assertEquals("ERROR_EXPANDING", answer(host, manager, expand(manager, host.app, "expanded.json"), "ERROR")
                    .getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            Host host = new Host(manager.prefix + "broadcast.");
            manager.setCurrent.accept(playlist("current"));
            answer(host, manager, request(manager, host.app, "SAVE", "current.json"), "PLAYLIST_SAVED");
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            // The header is read before the playlist, and the id read back shows that SAVE wrote
            // the current playlist.
            loader.readHeader(host.app, "current.json");
            assertEquals("current", loader.readPlaylist(host.app).id);

            manager.setCurrent.accept(null);
            assertEquals("ERROR_SAVING", answer(host, manager, request(manager, host.app, "SAVE", "none.json"), "ERROR")
                    .getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelEndsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        for (Manager manager : MANAGERS) {
            Host host = new Host(manager.prefix + "broadcast.");
            // A named pipe: the load waits in it until the pipe is opened for writing
            String pipeName = manager.prefix + "pipe.json";
            File pipe = host.app.getFileStreamPath(pipeName);
            // The files directory may not exist yet, and mkfifo does not create it.
            host.app.getFilesDir().mkdirs();
            // Needs a mkfifo command on the machine running the tests; exit code 0 means the pipe
            // was made.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            manager.setCurrent.accept(new Playlist.PlaylistExpander("base", "Base").build());
            // Sent in this order, so the load is blocked on the pipe and the expansion is queued
            // behind it when the cancel arrives.
            host.deliver(manager.load.apply(host.app, pipeName));
            host.deliver(expand(manager, host.app, pipeName));
            host.deliver(request(manager, host.app, "CANCEL", null));
            // Opening the pipe for writing lets the blocked load open it, and closing it at once
            // gives the load an empty read, so the load can finish.
            new FileOutputStream(pipe).close();
            // Exactly two broadcasts are expected: the cancelled load first, then the cancelled
            // expansion.
            host.await(() -> host.broadcasts.size() == 2);
            assertEquals("CANCELLED_LOADING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            Host host = new Host();
            assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(host.app));
            String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
            // Rows follow stored, and the columns are loading, expanding and saving: LOADING gives
            // only loading, EXPANDING all three, SAVING only saving, SAVED none.
            boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
            for (int i = 0; i < stored.length; i++) {
                // The preference file is named by the prefix without its last character; commit
                // writes at once, so the next line reads the new value.
                host.app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
                        .edit().putString("STATUS", stored[i]).commit();
                assertEquals(PlaylistStatus.valueOf(stored[i]), manager.status.apply(host.app));
                assertArrayEquals(stored[i], expected[i], new boolean[] {manager.isLoading.test(host.app),
                        manager.isExpanding.test(host.app), manager.isSaving.test(host.app)});
            }
        }
    }
}
