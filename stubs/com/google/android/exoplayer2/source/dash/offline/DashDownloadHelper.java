// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a Dash
// manifest; each Period is a period, each AdaptationSet a group, each Representation a format
// with its height.
package com.google.android.exoplayer2.source.dash.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.ManifestDownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.util.List;

public final class DashDownloadHelper extends ManifestDownloadHelper {
    public DashDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    @Override
    protected TrackGroupArray[] parse(byte[] manifest) throws IOException {
        NodeList periods = parseXml(manifest).getElementsByTagName("Period");
        TrackGroupArray[] result = new TrackGroupArray[periods.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = groups((Element) periods.item(i), "AdaptationSet", "Representation", "width", "height");
        }
        return result;
    }

    @Override
    protected DownloadAction createAction(boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        return new DashDownloadAction(uri, isRemoveAction, data, keys);
    }
}
