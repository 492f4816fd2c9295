// Stand-in for ExoPlayer r1's renderer type (not served by any registry): what ExoPlayer.prepare takes.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
