package eu.telrivik.seduo.offline;

import com.google.android.exoplayer2.offline.DownloadAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Seduo extension of a ExoPlayer download
 */
public class DownloadInfo {
    private DownloadAction action;
    private DownloadState state;
    /**
     * 0 is both the default and the value clearQueueNumber sets.
     */
    private long queueNumber;
    private long size;

    /**
     * @param action ExoPlayer download action
     * @param state  Download state
     */
    public DownloadInfo(DownloadAction action, DownloadState state) {
        this(action, state, 0);
    }

    /**
     * @param action      ExoPlayer download action
     * @param state       Download state
     * @param queueNumber Download queue number
     */
    public DownloadInfo(DownloadAction action, DownloadState state, long queueNumber) {
        this(action, state, queueNumber, 0L);
    }

    /**
     * @param action      ExoPlayer download action
     * @param state       Download state
     * @param queueNumber Download queue number
     * @param size        Size of downloaded content
     */
    public DownloadInfo(DownloadAction action, DownloadState state, long queueNumber, long size) {
        this.action = action;
        this.state = state;
        this.queueNumber = queueNumber;
        this.size = size;
    }

    /**
     * @return ExoPlayer download action
     */
    public DownloadAction getAction() {
        return action;
    }

    /**
     * @return Download state
     */
    public DownloadState getState() {
        return state;
    }

    /**
     * @return Download queue number
     */
    public long getQueueNumber() {
        return queueNumber;
    }

    /**
     * @return Size of downloaded content
     */
    public long getSize() {
        return size;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void clearQueueNumber() {
        queueNumber = 0;
    }

    /**
     * Deserialize the downloadInfo
     *
     * @param deserializers ExoPlayer download action deserializers
     * @param input         Serialized downloadInfo
     * @return Downloadinfo
     * @throws IOException Failed to deserialize
     */
    public static DownloadInfo deserializeFromStream(DownloadAction.Deserializer[] deserializers,
                                                     InputStream input) throws IOException {
        // The field order must mirror serializeToStream: action, int state code, long queue
        // number, long size. After the action that is 4 + 8 + 8 = 20 bytes.
        DataInputStream dataInputStream = new DataInputStream(input);
        // The action is read from the raw input. This works because DataInputStream does not
        // buffer, so both readers stay at the same position.
        DownloadAction action = DownloadAction.deserializeFromStream(deserializers, input);
        final int stateCode = dataInputStream.readInt();
        final long queueNumber = dataInputStream.readLong();
        final long size = dataInputStream.readLong();

        // A state code with no matching DownloadState throws NoSuchElementException rather than
        // IOException.
        return new DownloadInfo(action, DownloadState.findByCode(stateCode), queueNumber, size);
    }

    /**
     * Serialize the downloadInfo
     *
     * @param info   Downloadinfo
     * @param output Serialized downloadInfo
     * @throws IOException Failed to serialize
     */
    public static void serializeToStream(DownloadInfo info, OutputStream output) throws IOException {
        DownloadAction action = info.getAction();
        // The state must be non-null, or this throws before anything is written.
        int stateCode = info.getState().getCode();

        DataOutputStream dataOutputStream = new DataOutputStream(output);
        DownloadAction.serializeToStream(action, dataOutputStream);
        dataOutputStream.writeInt(stateCode);
        dataOutputStream.writeLong(info.getQueueNumber());
        dataOutputStream.writeLong(info.getSize());
        // The stream is flushed but not closed, so the caller still owns output and can write
        // further records to it.
        dataOutputStream.flush();
    }
}
