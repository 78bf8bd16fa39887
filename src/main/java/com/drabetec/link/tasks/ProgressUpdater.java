/*
 * Listener with callbacks for start, progress as an int byte count, and finish.
 */
package com.drabetec.link.tasks;

public interface ProgressUpdater {
    void onFinish();
    void onProgress(final int bytesTransferred);
    void onStart();
}
