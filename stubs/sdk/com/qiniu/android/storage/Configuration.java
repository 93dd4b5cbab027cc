// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.storage;

import com.qiniu.android.common.Zone;

/** Upload settings; the stand-in uses the two timeouts (seconds) and ignores the rest. */
public final class Configuration {
    final int chunkSize;
    final int putThreshold;
    final int connectTimeout;
    final int responseTimeout;
    final boolean useHttps;
    final Zone zone;

    private Configuration(Builder b) {
        chunkSize = b.chunkSize;
        putThreshold = b.putThreshold;
        connectTimeout = b.connectTimeout;
        responseTimeout = b.responseTimeout;
        useHttps = b.useHttps;
        zone = b.zone;
    }

    public static class Builder {
        private int chunkSize = 2 * 1024 * 1024;
        private int putThreshold = 4 * 1024 * 1024;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private boolean useHttps = true;
        private Zone zone;

        public Builder chunkSize(int size) {
            chunkSize = size;
            return this;
        }

        public Builder putThreshhold(int size) {
            putThreshold = size;
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder responseTimeout(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder useHttps(boolean https) {
            useHttps = https;
            return this;
        }

        public Builder zone(Zone z) {
            zone = z;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
