/*
 * Makes TrafficStats report the receive or transmit byte total for any uid, summed over every
 * interface listed in /proc/net/dev.
 */
package dev.gna.wbpanel.host;

import android.net.TrafficStats;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/** Robolectric's TrafficStats, with the bytes that this machine received and sent (/proc/net/dev, every
 *  interface) as the app's. */
@Implements(TrafficStats.class)
public class RealTrafficStats extends ShadowTrafficStats {
    @Implementation
    protected static long getUidRxBytes(int uid) {
        // Receive bytes are the first field after the interface name and transmit bytes the ninth,
        // hence columns 0 and 8.
        return machineBytes(0);
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return machineBytes(8);
    }

    private static long machineBytes(int column) {
        try {
            long sum = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                // The two header lines have no colon and are skipped.
                if (!line.contains(":")) continue;
                // For example, "  lo: 5000 40 ..." gives 5000 at column 0.
                sum += Long.parseLong(line.substring(line.indexOf(':') + 1).trim().split("\\s+")[column]);
            }
            return sum;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
