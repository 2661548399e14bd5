// Stand-in for Volley's Cache (Google's artifact is not served here): kept in memory.
package com.android.volley;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

    public static class Entry {
        public byte[] data;
        public long lastModified;
        /** Epoch milliseconds after which the entry is no longer given out. */
        public long ttl;
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Entry get(String key) {
        Entry entry = entries.get(key);
        return entry == null || entry.ttl < System.currentTimeMillis() ? null : entry;
    }

    public void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
