// Stand-in for the Baidu recorder SDK (not served here): session state callbacks.
package com.baidu.recorder.api;

/** Receives the recorder session's state changes; errors come as negative codes (for example -5, camera open failed). */
public interface SessionStateListener {
    void onSessionError(int errorCode);
}
