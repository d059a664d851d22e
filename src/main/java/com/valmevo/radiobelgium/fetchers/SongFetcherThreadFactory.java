/*
 * Maps each supported station identifier to the fetcher class that serves it. New fetchers are
 * built by reflection through that class's (String, Callback) constructor.
 */
package com.valmevo.radiobelgium.fetchers;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class SongFetcherThreadFactory {
    private static HashMap<String, Class> classes = new HashMap<>();
    static {
        // VRT entries are added last, so an identifier present in both tables would go to
        // VRTSongFetcherThread.
        for (String stationIdentifier : MedialaanSongFetcherThread.getStationIdentifiers()) {
            classes.put(stationIdentifier, MedialaanSongFetcherThread.class);
        }
        for (String stationIdentifier : VRTSongFetcherThread.getStationIdentifiers()) {
            classes.put(stationIdentifier, VRTSongFetcherThread.class);
        }
    }

    public static SongFetcherThread newSongFetcherThread(String stationIdentifier, SongFetcherThread.Callback callback){
        if (!classes.containsKey(stationIdentifier)) {
            // Unsupported stations return null rather than throwing an exception, so callers must
            // check the result.
            return null;
        }

        Class c = classes.get(stationIdentifier);

        try {
            Constructor<?> ctor = c.getConstructor(String.class, SongFetcherThread.Callback.class);
            return (SongFetcherThread) ctor.newInstance(stationIdentifier, callback);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
