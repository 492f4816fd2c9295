// Stand-in for ExoPlayer r1's http/file data source (not served by any registry): fetches nothing.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource implements DataSource {
    public DefaultUriDataSource(Context context, Object listener, String userAgent, boolean allowCrossProtocolRedirects) {
    }
}
