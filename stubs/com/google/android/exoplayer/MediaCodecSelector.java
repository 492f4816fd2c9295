// Stand-in for ExoPlayer r1's codec choice (not served by any registry): only DEFAULT is used.
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
