// Stand-in for ExoPlayer r1's buffer allocator type (not served by any registry).
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
