/*
 * Checks the launch path: the licence dialog appears first, accepting it opens the logcat screen
 * under the tag "logcat", and refusing or cancelling it finishes the activity.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

/** The start: the licence until it is accepted. */
public class ActivityMainTest extends AppTestBase {

    @Test
    public void licenceAcceptOpensLogcat() {
        start(launcherIntent());
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This app shows and records"));
        // No screen is created until the licence is accepted.
        assertNull(activity.curFragment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen switch is posted to the main looper, so the test lets 300 ms of looper time
        // run before checking.
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentLogcat);
        assertSame(activity.curFragment, activity.getSupportFragmentManager().findFragmentByTag("logcat"));
    }

    @Test
    public void licenceRefusedOrCancelledClosesTheActivity() {
        start(launcherIntent());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertNull(activity.curFragment);

        // A fresh launch, because the first activity is already finishing.
        start(launcherIntent());
        // Cancelling, as the back key would, must end the activity in the same way as the negative
        // button.
        latestDialog().cancel();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
