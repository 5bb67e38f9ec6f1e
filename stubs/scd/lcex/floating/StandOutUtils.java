/*
 * Stand-in for the StandOut floating-window library, which is not served with the API that WinMan,
 * LcMan and ActivityMain call. See StandOutWindow.
 */
package scd.lcex.floating;

public class StandOutUtils {

    public static boolean isSet(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
