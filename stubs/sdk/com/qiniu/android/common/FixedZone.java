// Stand-in for the Qiniu Android SDK (com.qiniu.android): Qiniu's cloud can't be reached from
// here, so uploads go to this machine's backend stand-in (see UploadManager).
package com.qiniu.android.common;

/** A fixed upload region; only its identity is kept. */
public final class FixedZone extends Zone {
    /** East China. */
    public static final Zone zone0 = new FixedZone("z0");

    private final String name;

    private FixedZone(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "FixedZone(" + name + ")";
    }
}
