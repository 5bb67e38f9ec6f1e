/*
 * Stand-in for the StandOut floating-window library, which is not served with the API that WinMan,
 * LcMan and ActivityMain call. See StandOutWindow.
 */
package scd.lcex.floating;

/**
 * Flags that a StandOutWindow returns from getFlags, one bit each.
 */
public class StandOutFlags {

    /** A title bar with the window's icon and name, a hide and a close button; it moves the window. */
    public static final int FLAG_DECORATION_SYSTEM = 1;
    /** Dragging the window's body, where no child takes the touch, moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    /** The window can be hidden (hide intent, hide button); without it, hiding is ignored. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
    /** A touch brings the window in front of the others, unless onBringToFront cancels it. */
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 3;
    /** Moves keep the window inside the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 4;
    /** Two fingers resize the window. */
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 5;
    /** Focus does not swap the content's background between frameResId and focusResId. */
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 6;
    /** A hidden window gets no notification of its own: the persistent one stays and can show it. */
    public static final int FLAG_NOTIFICATION_HIDDEN_NONE = 1 << 7;
}
