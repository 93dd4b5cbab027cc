// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served here.
package com.iflytek.cloud;

/** Told when a synthesizer is ready; code 0 is success. */
public interface InitListener {
    void onInit(int code);
}
