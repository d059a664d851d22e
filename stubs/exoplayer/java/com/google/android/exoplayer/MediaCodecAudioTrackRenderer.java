// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** Holds its source for ExoPlayer; nothing is decoded. */
public final class MediaCodecAudioTrackRenderer {
    final ExtractorSampleSource source;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }
}
