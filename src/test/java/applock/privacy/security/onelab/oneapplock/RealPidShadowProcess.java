package applock.privacy.security.onelab.oneapplock;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Gives the host this JVM's real pid, so that OneApplication finds /proc/PID/cmdline as on a
 * device (Robolectric's own pid is 0).
 */
@Implements(Process.class)
public class RealPidShadowProcess extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
