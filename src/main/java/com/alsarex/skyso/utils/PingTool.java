/*
 * Runs the device's ping binary for three packets against the given host and reads its output line
 * by line. It returns the average round-trip time, rounded to a whole number, as a string, or null
 * when ping cannot start or no line yields a value.
 */
package com.alsarex.skyso.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class PingTool {
    public static String startPing(String ip) {
        String pingStatus = new String();
        Process process = null;
        try {
            //ping 3次
            process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "3", ip});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String pingLine = new String();
            while ((pingLine = bufferedReader.readLine()) != null) {
                try {
                    System.out.println(pingLine);
                    // The offset 19 skips the marker plus " = ", so "rtt min/avg/max/mdev =
                    // 1.2/3.6/5.1/0.4 ms" becomes "1.2/3.6/5.1/0.4 ms"; on other lines parsing is
                    // expected to fail and the catch moves on.
                    String str = pingLine.substring(pingLine.indexOf("min/avg/max/mdev") + 19);
                    String STR[] = str.split("/");
                    System.out.println(STR);
                    // Field 1 is the average, so 3.6 rounds to "4".
                    pingStatus = String.valueOf(Math.round(Float.valueOf(STR[1])));
                    return pingStatus;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // ends the ping and closes its pipes, on the early return too
            if (process != null) process.destroy();
        }
        System.out.println("延迟失败返回空");
        return null;
    }

}
