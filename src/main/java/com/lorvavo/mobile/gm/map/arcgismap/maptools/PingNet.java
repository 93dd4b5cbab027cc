package com.lorvavo.mobile.gm.map.arcgismap.maptools;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * 通过系统 ping 命令检测主机是否可达
 */
public class PingNet {

    /**
     * Runs "ping -c count -W seconds host" and blocks until it ends or the time limit (count times
     * the timeout, plus one second) passes; a ping still running then is stopped. The entity gets
     * the command output, whether any reply came back, and the average round trip time. Any
     * failure, including a missing ping command, counts as not reachable.
     *
     * @param entity ping 参数
     * @return 同一个对象，已填入结果
     */
    public static PingNetEntity ping(PingNetEntity entity) {
        // At least one ping is sent, even for a zero or negative count.
        int count = Math.max(1, entity.getPingCount());
        // ping -W takes whole seconds, so the timeout rounds up: 1500 ms gives 2, and 0 gives 1.
        int waitSeconds = Math.max(1, (entity.getTimeout() + 999) / 1000);
        String[] command = {"ping", "-c", String.valueOf(count), "-W", String.valueOf(waitSeconds), entity.getHost()};
        Process process = null;
        try {
            // stderr is merged into stdout, so one reader drains all the output and error text
            // reaches the buffer.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // For example, count 4 with a 2 s wait gives a 9 s limit.
            long limit = (long) count * waitSeconds + 1;
            if (!process.waitFor(limit, TimeUnit.SECONDS)) {
                entity.setResult(false);
                return entity;
            }
            // Appends to the caller's buffer when one is given; otherwise the output is collected
            // and dropped.
            StringBuffer out = entity.getResultBuffer() != null ? entity.getResultBuffer() : new StringBuffer();
            boolean replied = false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append("\n");
                if (line.contains("bytes from")) {
                    replied = true;
                }
                String avg = parseAverage(line);
                if (avg != null) {
                    entity.setPingTime(avg);
                }
            }
            reader.close();
            // Reachable only when there is both a reply line and exit status 0.
            entity.setResult(replied && process.exitValue() == 0);
        } catch (Exception e) {
            entity.setResult(false);
        } finally {
            if (process != null) {
                // Stops a ping still running after the time limit and releases the process on
                // every path.
                process.destroy();
            }
        }
        return entity;
    }

    /**
     * 从 "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" 一行取平均值
     */
    private static String parseAverage(String line) {
        if (TextUtils.isEmpty(line) || !line.contains("min/avg/max")) {
            return null;
        }
        int eq = line.indexOf('=');
        if (eq < 0) {
            return null;
        }
        // For example, "1.1/2.2/3.3/0.4 ms" yields "2.2" at index 1; the unit stays on the last
        // value.
        String[] values = line.substring(eq + 1).trim().split("/");
        return values.length > 1 ? values[1] : null;
    }
}
