// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DefaultBandwidthMeter meter;
    private final DataSource.Factory httpDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter meter, DataSource.Factory httpDataSourceFactory) {
        this.context = context;
        this.meter = meter;
        this.httpDataSourceFactory = httpDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(context, meter, httpDataSourceFactory.createDataSource());
    }
}
