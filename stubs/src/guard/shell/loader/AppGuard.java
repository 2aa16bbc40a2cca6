// Stand-in for the app-protection shell's AppGuard, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: the shell guards a packed release build, which this
// project does not make, so attach does nothing.
package guard.shell.loader;

import android.app.Application;

public class AppGuard {

    /** Stand-in: does nothing. */
    public static void attach(Application application) {
    }
}
