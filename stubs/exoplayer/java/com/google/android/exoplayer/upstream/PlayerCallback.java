// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer.upstream;

/** Receives the stream's ICY metadata, e.g. ("StreamTitle", "ARTIST - TITLE"). */
public interface PlayerCallback {
    void playerMetadata(String key, String value);
}
