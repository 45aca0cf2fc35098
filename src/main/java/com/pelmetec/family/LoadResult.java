package com.pelmetec.family;

import java.util.Collections;
import java.util.List;

/**
 * The entries of a stream's playlist: each an address and, where the playlist gives one, a title.
 */
public class LoadResult {
    public static final LoadResult EMPTY = new LoadResult(Collections.<Entry>emptyList());

    public static class Entry {
        public final String address;
        public final String title;

        public Entry(String address, String title) {
            this.address = address;
            this.title = title;
        }
    }

    public final List<Entry> entries;

    public LoadResult(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * The entries, one a line: the title, where there is one, then the address.
     */
    String describeEntries() {
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) {
            if (text.length() > 0) {
                text.append('\n');
            }
            if (entry.title != null) {
                text.append(entry.title).append(" - ");
            }
            text.append(entry.address);
        }
        return text.toString();
    }
}
