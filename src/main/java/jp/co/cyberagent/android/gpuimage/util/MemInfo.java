/*
 * Reads the first line of /proc/meminfo, which the Linux kernel fills with the MemTotal entry in
 * kilobytes, and returns that number parsed as an int and widened to long. For example, "MemTotal:
 * 3809516 kB" yields 3809516.
 */
package jp.co.cyberagent.android.gpuimage.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
    public static long getTotalMemory() {
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2 = null;

        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader = new BufferedReader(new FileReader(str1), 8);
            // Only the first line is needed. The 8-char buffer is small, but BufferedReader
            // refills it as often as the line requires.
            str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (localBufferedReader!=null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // value between ':' and the "kB" unit
        return Integer.parseInt(str2.substring(str2.indexOf(':') + 1, str2.indexOf('k')).trim());
    }

    public static long a() {
        return getTotalMemory();
    }
}
