// Stand-in for ExoPlayer r1's data source type (not served by any registry).
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
