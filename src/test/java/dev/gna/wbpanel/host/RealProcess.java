package dev.gna.wbpanel.host;

import android.os.Process;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Robolectric's Process, with the pid and uid of the running process and signals that reach the real
 *  process, as on the phone. */
@Implements(Process.class)
public class RealProcess extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
    }

    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }

    /** The uid that owns this process and the engine's processes. */
    @Implementation
    protected static int myUid() {
        try {
            return (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
