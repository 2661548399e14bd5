// Stand-in for Volley's Cache (Google's artifact is not served here): kept in memory.
package com.android.volley;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

    public static class Entry {
        public byte[] data;
        public long lastModified;
        /** Epoch milliseconds after which the entry is expired. */
        public long ttl;

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Entry get(String key) {
        return entries.get(key);
    }

    public void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
