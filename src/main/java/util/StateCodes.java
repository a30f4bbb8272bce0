package util;

/**
 * Helpers for the state codes of the GPS and location components.
 */
public class StateCodes {

    /** Zero-based code of a one-based state: 0 for state 1 (no GPS), 1 for state 2, ... */
    public static int stateCode(int state) {
        // State 0 gives -1; there is no range check.
        return state - 1;
    }

    /** True when the state is the expected one. */
    public static boolean matchesState(int expected, int state) {
        return expected == state;
    }
}
