// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API).
package com.google.android.exoplayer2.upstream;

import java.util.Map;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    private final DefaultBandwidthMeter meter;
    private final Map<String, String> requestProperties;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter meter, Map<String, String> requestProperties) {
        this.userAgent = userAgent;
        this.meter = meter;
        this.requestProperties = requestProperties;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, meter, requestProperties);
    }
}
