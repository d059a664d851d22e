// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Opens the stream over HTTP asking for ICY metadata and hands each new StreamTitle to the
 * PlayerCallback (only when it differs from the previous one, as stations repeat it in every
 * block). The callback is called on the reading thread, and never after close().
 */
public final class DefaultUriDataSource {
    private final String userAgent;
    private PlayerCallback playerCallback;
    private HttpURLConnection connection;
    private DataInputStream in;
    // Audio bytes between two metadata blocks (icy-metaint); 0 when the stream sends none.
    private int metaInt;
    private int bytesUntilMetadata;
    private String streamTitle;
    private volatile boolean closed;

    /** The transfer listener (always null here) is ignored. */
    public DefaultUriDataSource(Context context, Object transferListener, String userAgent) {
        this.userAgent = userAgent;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /** The stand-in's own: connects; a failed connection or a status other than 200 throws. */
    public void open(Uri uri) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setRequestProperty("Icy-MetaData", "1");
        c.setRequestProperty("User-Agent", userAgent);
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        synchronized (this) {
            if (closed) throw new IOException("Closed");
            connection = c;
        }
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + uri);
        String header = c.getHeaderField("icy-metaint");
        metaInt = header == null ? 0 : Integer.parseInt(header.trim());
        bytesUntilMetadata = metaInt;
        in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
    }

    /** The stand-in's own: reads audio bytes only, taking the metadata blocks out; -1 at the end. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) return -1;
        if (metaInt > 0 && bytesUntilMetadata == 0) {
            readMetadata();
            bytesUntilMetadata = metaInt;
        }
        int count = in.read(buffer, offset, metaInt > 0 ? Math.min(length, bytesUntilMetadata) : length);
        if (count > 0 && metaInt > 0) bytesUntilMetadata -= count;
        return count;
    }

    /** The stand-in's own: disconnects, also from another thread; no callback comes after it. */
    public void close() {
        HttpURLConnection c;
        synchronized (this) {
            closed = true;
            c = connection;
        }
        if (c != null) c.disconnect();
    }

    // One length byte (×16), then e.g. "StreamTitle='ARTIST - TITLE';StreamUrl='';" padded with NULs.
    private void readMetadata() throws IOException {
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        String metadata = new String(block, StandardCharsets.UTF_8).trim();
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) return;
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        if (end < 0) end = metadata.endsWith("'") ? metadata.length() - 1 : metadata.length();
        String title = metadata.substring(start, end);
        synchronized (this) {
            if (closed || playerCallback == null || title.equals(streamTitle)) return;
            streamTitle = title;
            playerCallback.playerMetadata("StreamTitle", title);
        }
    }
}
