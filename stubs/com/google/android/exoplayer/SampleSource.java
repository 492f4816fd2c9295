// Stand-in for ExoPlayer r1's media source type (not served by any registry): what a renderer reads.
package com.google.android.exoplayer;

public interface SampleSource {
}
