/*
 * Makes ActivityManager.getMemoryInfo under Robolectric report this machine's total and available
 * memory, read from /proc/meminfo and converted to bytes.
 */
package dev.gna.wbpanel.host;

import android.app.ActivityManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Robolectric's ActivityManager, with the memory of this machine (/proc/meminfo) as the phone's. */
@Implements(ActivityManager.class)
public class RealActivityManager extends ShadowActivityManager {
    /**
     * methodName maps this method onto getMemoryInfo, and minSdk limits it to SDK 34 and above.
     */
    @Implementation(minSdk = 34, methodName = "getMemoryInfo")
    @Override
    protected void getMemoryInfoU(ActivityManager.MemoryInfo info) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                String[] f = line.split("\\s+");
                // meminfo gives kB. "MemTotal:  16384000 kB" splits to f[1] = 16384000 and is
                // stored as 16777216000 bytes. Other MemoryInfo fields keep their values.
                if (f[0].equals("MemTotal:")) info.totalMem = Long.parseLong(f[1]) * 1024;
                if (f[0].equals("MemAvailable:")) info.availMem = Long.parseLong(f[1]) * 1024;
            }
        } catch (Exception e) {
            // A missing file or an unparsable number fails the call instead of leaving zeros.
            throw new IllegalStateException(e);
        }
    }
}
