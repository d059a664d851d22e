// Stand-in for ExoPlayer r1, written for this project: only the members LocalPlayer calls.
package com.google.android.exoplayer.upstream;

/** Nothing is buffered by the stand-in. */
public final class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
