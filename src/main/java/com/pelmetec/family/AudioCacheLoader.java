package com.pelmetec.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file's
 * name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.pelmetec.family.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelmetec.family.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request does nothing and sends no broadcast.
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // FileNotFoundException is an IOException, so its catch must stay first or a missing
            // file would be reported as ERROR.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR; receivers need this full action and
        // the default category.
        Intent intent = new Intent("com.pelmetec.family.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passed through unchanged, false when the request lacks it.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
