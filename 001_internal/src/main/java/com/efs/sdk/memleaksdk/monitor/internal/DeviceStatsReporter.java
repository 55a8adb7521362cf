/*
 * Builds plain-text snapshots of device state: process and system memory, the kernel's
 * /proc/meminfo, battery, and the storage partition holding the app's data. Each is a
 * newline-separated "label: value" string. Every method is static and keeps no shared state. Each
 * public method catches any Throwable and returns an empty string instead, except readProcMeminfo,
 * which returns whatever it read so far. getMemorySummary finds the app context through
 * UMGlobalContext, while the battery and storage methods use the Context passed in.
 */
package com.efs.sdk.memleaksdk.monitor.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;

import com.efs.sdk.base.core.controller.ControllerCenter;
import com.umeng.commonsdk.service.UMGlobalContext;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;

public class DeviceStatsReporter {

    /**
     * Runtime and Debug report bytes, which are divided by 1024 with integer truncation, so 1536
     * bytes prints as 1 kB. The ActivityManager part has its own try, so a failure there still
     * returns the Java and native heap lines.
     */
    public static String getMemorySummary(){
        try{
            StringBuilder sb = new StringBuilder();
            sb.append("JavaMax:    ").append(Runtime.getRuntime().maxMemory() / 1024).append(" kB").append('\n');
            sb.append("JavaTotal:  ").append(Runtime.getRuntime().totalMemory() / 1024).append(" kB").append('\n');
            sb.append("JavaFree:   ").append(Runtime.getRuntime().freeMemory() / 1024).append(" kB").append('\n');

            sb.append("NativeHeap: ").append(Debug.getNativeHeapSize() / 1024).append(" kB").append('\n');
            sb.append("NativeAllocated: ").append(Debug.getNativeHeapAllocatedSize() / 1024).append(" kB").append('\n');
            sb.append("NativeFree: ").append(Debug.getNativeHeapFreeSize() / 1024).append(" kB").append('\n');

            try{
                ActivityManager activityManager =
                        (ActivityManager) UMGlobalContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memInfo);

                    sb.append("availMem:   ").append(memInfo.availMem / 1024).append(" kB").append('\n');
                    sb.append("threshold:  ").append(memInfo.threshold / 1024).append(" kB").append('\n');
                    sb.append("lowMemory:  ").append(memInfo.lowMemory);
                }
            }
            catch (Throwable e){
            }

            // Ends the lowMemory line, which has no newline of its own. If the ActivityManager
            // block is skipped, this leaves a blank line instead.
            sb.append('\n');

            return sb.toString();
        }
        catch (Throwable e){
            return "";
        }
    }

    /**
     * Keeps at most 500 lines, each trimmed of surrounding whitespace. If a read fails part way,
     * the lines already collected are still returned. If the file cannot be opened, the result is
     * just a single newline.
     */
    public static String readProcMeminfo(){
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
            String line;
            // 控制读取行数，最多 500 行
            int lineCount = 0;
            while ((line = reader.readLine()) != null) {

                sb.append(line.trim()).append('\n');
                lineCount++;

                if(lineCount >= 500){
                    break;
                }
            }
        } catch (Throwable e) {
        } finally {
            // The reader is still null when the FileReader constructor throws, and closeQuietly
            // accepts that.
            closeQuietly(reader);
        }
        sb.append('\n');
        return sb.toString();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable e) {
        }
    }

    public static String getBatteryInfo(Context context){
        try{
            // With a null receiver, registerReceiver returns the last sticky
            // ACTION_BATTERY_CHANGED intent without registering anything, so nothing has to be
            // unregistered. Extras that are missing read as -1.
            Intent batteryInfoIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryInfoIntent == null)
                return "";

            int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Remaps the status: unknown becomes -1, charging 1 and full 2. Every other value,
            // including a missing extra (-1), becomes 0.
            if(status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                status = -1;
            }
            else if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                status = 1;
            }
            else if(status == BatteryManager.BATTERY_STATUS_FULL) {
                status = 2;
            }
            else {
                status = 0;
            }

            int plugged = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // AC becomes 1 and USB becomes 2. Any other source, and an unplugged or missing value,
            // becomes 0.
            if(plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                plugged = 1;
            }
            else if(plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                plugged = 2;
            }
            else {
                plugged = 0;
            }

            int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); //GET MAX
            int health = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            String technology = batteryInfoIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            StringBuilder sb = new StringBuilder();
            // Level and scale are printed raw. The charge fraction is level divided by scale, for
            // example 45 of 100.
            sb.append("level: ").append(level).append('\n');
            sb.append("scale: ").append(scale).append('\n');
            sb.append("health: ").append(health).append('\n');
            sb.append("pluged: ").append(plugged).append('\n');
            sb.append("status: ").append(status).append('\n');
            sb.append("voltage: ").append(voltage).append('\n');
            sb.append("temperature: ").append(temperature).append('\n');
            // A missing technology extra is null, and StringBuilder prints it as "null".
            sb.append("technology: ").append(technology).append('\n');
            return sb.toString();
        }
        catch (Throwable e){
            return "";
        }
    }

    public static String getStorageInfo(Context context){
        try{
            // The parent of the files directory is used, so the figures describe the partition
            // that holds the app's data directory.
            File dir = context.getFilesDir();
            String path = dir.getParent();
            StatFs statFs = new StatFs(path);
            long size = getBlockSize(statFs);
            // Byte counts are block counts times block size. For example, 1,000,000 blocks × 4096
            // B = 4,096,000,000 B, printed as 4000000 kB.
            long total = getBlockCount(statFs) * size;
            long available = getAvailableBlocks(statFs) * size;
            // -1 marks that free space was not read. It stays -1 only when a custom controller is
            // set and refuses remaining-storage access, and is then printed as "null kB".
            long free = -1;
            // 如果没有阻断 或者 有阻断但是可以使用剩余存储空间，则赋值
            if (ControllerCenter.getGlobalEnvStruct().getCustomController() == null||
                    ControllerCenter.getGlobalEnvStruct().getCustomController().isCanUseRemainingStorageSpace()) {
                free = getFreeBlocks(statFs) * size;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("total:      ").append(total / 1024).append(" kB").append('\n');
            sb.append("available:  ").append(available / 1024).append(" kB").append('\n');
            sb.append("free:       ").append(free == -1 ? "null" : (free / 1024)).append(" kB").append('\n');
            sb.append("block size: ").append(size).append(" B").append('\n');
            return sb.toString();
        }
        catch (Throwable e){
            return "";
        }
    }

    /**
     * 获取总块数
     */
    private static long getBlockCount(StatFs statFs) {
        // API 18 added long-returning StatFs getters. On older releases the int result is widened
        // to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockCountLong();
        }
        return statFs.getBlockCount();
    }

    /**
     * 获取文件块大小
     */
    private static long getBlockSize(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockSizeLong();
        }
        return statFs.getBlockSize();
    }

    /**
     * 获取可用块数
     */
    private static long getAvailableBlocks(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBlocksLong();
        }
        return statFs.getAvailableBlocks();
    }

    /**
     * 获取空闲块数
     */
    private static long getFreeBlocks(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getFreeBlocksLong();
        }
        return statFs.getFreeBlocks();
    }
}
