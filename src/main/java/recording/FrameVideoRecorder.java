package recording;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import p6.ExceptionLogger;

/**
 * Records the session's preview frames into one file in the given folder: a header line
 * "frames <orientation>" and then each frame's bytes as they came from the camera (NV21), each
 * preceded by its length as a 4-byte big-endian int. The listener hears once, when a started recording is finished.
 */
public class FrameVideoRecorder {
    /** Told the outcome: status 0 with the file, or 2 when no file was written. */
    public interface Listener {
        void onFinished(int status, String path);
    }

    private final File folder;
    private final boolean append;
    private Listener listener;
    private File file;
    private OutputStream out;
    private int frames;

    /**
     * @param append whether frames go on in the last file of the folder instead of a new one
     * @param folder where the file is written; null records nothing
     */
    public FrameVideoRecorder(Context context, boolean append, String folder) {
        this.folder = folder == null ? null : new File(folder);
        this.append = append;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the file; the orientation (0, 1 or 2) is written into its header. */
    public synchronized void start(int orientation) {
        if (folder == null || out != null)
            return;
        try {
            folder.mkdirs();
            file = new File(folder, append ? "capture.frames" : "capture_" + System.currentTimeMillis() + ".frames");
            out = new FileOutputStream(file, append);
            out.write(("frames " + orientation + "\n").getBytes());
        } catch (IOException e) {
            ExceptionLogger.logException(e);
            out = null;
        }
    }

    public synchronized void recordFrame(byte[] data) {
        if (out == null || data == null)
            return;
        try {
            int n = data.length;
            out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
            out.write(data);
            frames++;
        } catch (IOException e) {
            ExceptionLogger.logException(e);
        }
    }

    /** Closes the file and tells the listener; a file without frames is deleted (status 2). */
    public void finish() {
        if (!close())
            return;
        boolean written = frames > 0;
        if (!written)
            file.delete();
        if (listener != null)
            listener.onFinished(written ? 0 : 2, written ? file.getPath() : null);
    }

    /** Drops the recording: the file is closed and deleted, and the listener is not told. */
    public void stop() {
        close();
        if (file != null)
            file.delete();
    }

    private synchronized boolean close() {
        if (out == null)
            return false;
        try {
            out.close();
        } catch (IOException e) {
            ExceptionLogger.logException(e);
        }
        out = null;
        return true;
    }
}
