/*
 * Round-trips download actions through EncryptedActionFile. Three DownloadInfo entries, a
 * progressive, an HLS and a DASH action with their states, are stored; the file is checked to hold
 * no plain URI text; and a second instance with the same key loads them back in order through the
 * deserializers of all four action types. The checks cover the URI, state, size, the serialized
 * ActionData, the queue number, the HLS stream keys and the DASH removal flag.
 */
package eu.telrivik.seduo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.ProgressiveDownloadAction;
import com.google.android.exoplayer2.offline.SegmentDownloadAction;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadAction;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadAction;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadAction;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EncryptedActionFileTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesEncryptedAndLoadsBackEveryActionType() throws Exception {
        File file = new File(folder.getRoot(), "tracked_actions");
        byte[] key = new byte[16];
        // The action data is ActionData in Java serialized form, so it can be read back after
        // loading.
        byte[] data = SerializationUtils.serialize(new ActionData("1", "Course", "a", "Lesson"));
        new EncryptedActionFile(file, key).store(
                new DownloadInfo(new ProgressiveDownloadAction(Uri.parse("http://host/a.mp4"), false, data), DownloadState.DOWNLOADED, 0, 1234),
                new DownloadInfo(new HlsDownloadAction(Uri.parse("http://host/b.m3u8"), false, data, List.of(new StreamKey(0, 1, 2))), DownloadState.QUEUED, 7),
                new DownloadInfo(new DashDownloadAction(Uri.parse("http://host/c.mpd"), true, data, List.of()), DownloadState.FAILED));
        // ISO-8859-1 maps every byte to one char, so a plain "host" from any of the URIs would
        // show up in this string.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("host"));

        // A second instance over the same file and key reads what the first one stored.
        DownloadInfo[] loaded = new EncryptedActionFile(file, key).load(DashDownloadAction.DESERIALIZER,
                HlsDownloadAction.DESERIALIZER, SsDownloadAction.DESERIALIZER, ProgressiveDownloadAction.DESERIALIZER);
        assertEquals(3, loaded.length);
        assertEquals("http://host/a.mp4", loaded[0].getAction().uri.toString());
        assertEquals(DownloadState.DOWNLOADED, loaded[0].getState());
        assertEquals(1234, loaded[0].getSize());
        assertEquals("Lesson", ((ActionData) SerializationUtils.deserialize(loaded[0].getAction().data)).getLessonName());
        assertEquals(7, loaded[1].getQueueNumber());
        StreamKey streamKey = ((SegmentDownloadAction) loaded[1].getAction()).keys.get(0);
        // The stream key's period, group and track indexes come back as given: 0, 1, 2.
        assertEquals(List.of(0, 1, 2), List.of(streamKey.periodIndex, streamKey.groupIndex, streamKey.trackIndex));
        DownloadAction removal = loaded[2].getAction();
        assertEquals(DashDownloadAction.class, removal.getClass());
        // The true passed to DashDownloadAction comes back as isRemoveAction.
        assertEquals(true, removal.isRemoveAction);
        assertEquals(DownloadState.FAILED, loaded[2].getState());
    }
}
