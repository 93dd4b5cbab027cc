/*
 * Carries one ping request into PingNet.ping and its results back out. Host, count and timeout are
 * fixed by the constructor, while ping writes pingTime and result onto the same object.
 */
package com.lorvavo.mobile.gm.map.arcgismap.maptools;

/**
 * ping 的参数与结果
 */
public class PingNetEntity {
    /**
     * 主机名或 IP
     */
    private String host;
    /**
     * ping 的次数
     */
    private int pingCount;
    /**
     * 超时（毫秒）
     */
    private int timeout;
    /**
     * ping 命令的输出
     */
    private StringBuffer resultBuffer;
    /**
     * 平均往返时间（毫秒），未取得时为 null
     */
    private String pingTime;
    /**
     * 是否 ping 通
     */
    private boolean result;

    /**
     * resultBuffer may be null; PingNet then collects the output in a buffer of its own that this
     * entity never receives.
     */
    public PingNetEntity(String host, int pingCount, int timeout, StringBuffer resultBuffer) {
        this.host = host;
        this.pingCount = pingCount;
        this.timeout = timeout;
        this.resultBuffer = resultBuffer;
    }

    public String getHost() {
        return host;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public StringBuffer getResultBuffer() {
        return resultBuffer;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    /**
     * False until ping sets it, and false after a timeout, an exception, no reply line or a
     * nonzero exit.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "host:" + host + ",pingCount:" + pingCount + ",timeout:" + timeout
                + ",result:" + result + ",pingTime:" + pingTime;
    }
}
