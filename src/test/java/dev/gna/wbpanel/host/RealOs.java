/*
 * Gives Robolectric's Os real symbolic links on this machine's file system and fixed sysconf
 * answers, mapping any Java failure to an ErrnoException.
 */
package dev.gna.wbpanel.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's part that Robolectric leaves out: real symbolic links, and the kernel's constants. */
@Implements(Os.class)
public class RealOs {
    @Implementation
    protected static void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            // Os.symlink takes the target first and NIO takes the link first, so the two arguments
            // change places here.
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (Exception e) {
            // Every failure, not only an existing link, is reported as EEXIST.
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }

    @Implementation
    protected static String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (Exception e) {
            // Any failure, including a path that is not a link, is reported as EINVAL.
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        if (name == OsConstants._SC_CLK_TCK) return 100;
        if (name == OsConstants._SC_PAGESIZE || name == OsConstants._SC_PAGE_SIZE) return 4096;
        // Any name other than the clock tick and page size constants returns the processor count.
        return Runtime.getRuntime().availableProcessors();
    }
}
