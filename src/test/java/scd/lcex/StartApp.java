/*
 * Starts ActivityMain in Robolectric from a launcher intent and prints the action bar title. If
 * the latest alert dialog is still showing, it also prints that dialog's title, message and
 * negative and positive button labels, then calls Mtd.stopLogcat.
 */
package scd.lcex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (see README): launches ActivityMain as the launcher does, in Robolectric, and prints
 * what the screen shows. Not one of the tests: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so any dialog it opens on
        // the way is already up.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null when none was shown, and it may already be dismissed, hence
        // both checks.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
        Mtd.stopLogcat();
    }
}
