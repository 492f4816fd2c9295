// Stand-in for ExoPlayer r1's default buffer allocator (not served by any registry): allocates nothing.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
