package t6;

import java.io.File;

/**
 * Host listener held weakly by the reader: receives the session video once it is saved.
 */
public interface CoreListener {
    void onVideoSaved(String sessionId, File video);
}
