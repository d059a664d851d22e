// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public final class ExtractorSampleSource {
    private final Uri uri;
    private final DefaultUriDataSource dataSource;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    /** The stand-in's own: reads the stream to its end on the caller's thread, dropping the audio. */
    public void load() throws IOException {
        try {
            dataSource.open(uri);
            byte[] buffer = new byte[4096];
            while (dataSource.read(buffer, 0, buffer.length) != -1) {
                // Dropped: there is no audio device.
            }
        } finally {
            dataSource.close();
        }
    }

    /** The stand-in's own: closes the data source, which ends load(). */
    public void release() {
        dataSource.close();
    }
}
