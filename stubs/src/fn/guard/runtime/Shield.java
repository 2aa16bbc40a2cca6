// Stand-in for the app-protection shell's Shield, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: the shell guards a packed release build, which this
// project does not make, so check does nothing.
package fn.guard.runtime;

public class Shield {

    /** Stand-in: does nothing. */
    public static void check() {
    }
}
