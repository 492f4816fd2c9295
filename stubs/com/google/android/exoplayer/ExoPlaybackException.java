// Stand-in for ExoPlayer r1's playback error (not served by any registry).
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
