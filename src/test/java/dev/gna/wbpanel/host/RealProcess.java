package dev.gna.wbpanel.host;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Robolectric's Process, with signals that reach the real process as on the phone. */
@Implements(Process.class)
public class RealProcess extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
    }
}
