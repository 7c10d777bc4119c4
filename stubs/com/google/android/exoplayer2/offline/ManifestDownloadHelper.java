// Part of the ExoPlayer 2.9 stand-in (only 2.14 and later are served, with another API): what the
// Dash, Hls and Ss download helpers share. The manifest is read through the given data source
// factory; each group of variants it lists is a track group, each variant a format.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the whole manifest through the given source, has the subclass turn it into track groups
 * per period, and converts chosen track keys into stream keys for the subclass's download action.
 */
public abstract class ManifestDownloadHelper extends DownloadHelper {
    protected final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;
    private TrackGroupArray[] periods;

    protected ManifestDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        this.uri = uri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    /** The track groups of each period of the manifest. */
    protected abstract TrackGroupArray[] parse(byte[] manifest) throws IOException;

    protected abstract DownloadAction createAction(boolean isRemoveAction, byte[] data, List<StreamKey> keys);

    @Override
    protected final void prepareInternal() throws IOException {
        DataSource source = manifestDataSourceFactory.createDataSource();
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(uri));
            byte[] buffer = new byte[4096];
            for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                manifest.write(buffer, 0, read);
            }
        } finally {
            source.close();
        }
        try {
            periods = parse(manifest.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException("Unreadable manifest", e);
        }
    }

    @Override
    public final int getPeriodCount() {
        return periods.length;
    }

    @Override
    public final TrackGroupArray getTrackGroups(int periodIndex) {
        return periods[periodIndex];
    }

    @Override
    public final DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        List<StreamKey> keys = new ArrayList<>();
        for (TrackKey key : trackKeys) {
            keys.add(new StreamKey(key.periodIndex, key.groupIndex, key.trackIndex));
        }
        return createAction(false, data, keys);
    }

    @Override
    public final DownloadAction getRemoveAction(byte[] data) {
        return createAction(true, data, Collections.emptyList());
    }

    /** The root element of an XML manifest. */
    protected static Element parseXml(byte[] manifest) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(manifest)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable manifest", e);
        }
    }

    /** One group per groupTag element under parent, one format per trackTag element in it. */
    protected static TrackGroupArray groups(Element parent, String groupTag, String trackTag, String width, String height) {
        // Formats carry only the two named size attributes, with NO_VALUE when one is absent;
        // ExoPlayer's manifest parsers also fill bitrate, codecs and more.
        NodeList groupNodes = parent.getElementsByTagName(groupTag);
        TrackGroup[] groups = new TrackGroup[groupNodes.getLength()];
        for (int i = 0; i < groups.length; i++) {
            NodeList tracks = ((Element) groupNodes.item(i)).getElementsByTagName(trackTag);
            Format[] formats = new Format[tracks.getLength()];
            for (int j = 0; j < formats.length; j++) {
                Element track = (Element) tracks.item(j);
                formats[j] = new Format(intAttribute(track, width), intAttribute(track, height));
            }
            groups[i] = new TrackGroup(formats);
        }
        return new TrackGroupArray(groups);
    }

    private static int intAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value.trim());
    }
}
