// Stand-in for the app-protection shell's AppInitializer, which is not served by any public
// repository. It is a deliberate stand-in, not a defect: the shell guards a packed release build,
// which this project does not make, so init does nothing.
package fn.guard.runtime;

import android.content.Context;

public class AppInitializer {

    /** Stand-in: does nothing. */
    public static void init(Context context) {
    }
}
