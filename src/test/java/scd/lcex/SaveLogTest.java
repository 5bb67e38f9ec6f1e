/*
 * Checks each entry of the dialog that fab_5 opens, starting from two lines on screen with storage
 * granted. choose picks an entry by position. Results are read from the LogcatX folder on external
 * storage, from the dialogs shown, and from the Intent wrapped in the chooser that the activity
 * starts. Saving and mailing finish after the tap, so their outcomes are awaited with waitFor.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The save button's five choices. */
public class SaveLogTest extends AppTestBase {

    /**
     * The folder that saving, recording and "mail a saved log" all use.
     */
    private File logDir;

    @Before
    public void startWithTwoLines() {
        grantStorage();
        logDir = new File(Environment.getExternalStorageDirectory(), "LogcatX");
        log("main", 'I', "A", "first line");
        log("main", 'E', "B", "second line");
        launch();
        waitFor("two rows", () -> rows() == 2);
    }

    @Test
    public void saveToFileWritesTheLinesShown() throws Exception {
        choose(0);
        waitFor("the done dialog", () -> dialogMessage().equals(activity.getString(R.string.savelog_done)));
        File[] files = logDir.listFiles();
        // The save leaves exactly one file in the folder.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        // A saved file has the same layout as a recording: dash header, blank line, each line
        // followed by a blank line, and a closing dash line.
        assertTrue(text, text.matches("(?s)---- .+ ----\n\n.*first line\n\n.*second line\n\n---- .+ ----\n"));
    }

    @Test
    public void saveAndRecordStartsRecording() throws Exception {
        // Choice 1 saves and then keeps recording. Both may land in files in the same folder, so
        // every file's text is joined and searched.
        choose(1);
        waitFor("the recorder", Mtd::isLogcatRecorderConnected);
        log("main", 'I', "A", "recorded line");
        waitFor("the recorded line", () -> Mtd.getRecLogcatCount() == 1);
        // Disconnecting closes the recording file before it is read.
        Mtd.disconnectLogcatRecorder();
        String all = "";
        for (File file : logDir.listFiles())
            all += new String(Files.readAllBytes(file.toPath()));
        assertTrue(all, all.contains("second line\n\n") && all.contains("recorded line\n\n"));
    }

    @Test
    public void mailAsTextSendsTheLines() {
        choose(2);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Log_"));
        // The body ends with the second line and its blank line, so no closing dash line follows
        // it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*first line\n\n.*second line\n\n"));
    }

    @Test
    public void mailAsAttachmentSendsTheSavedFile() {
        choose(3);
        Intent mail = chosen();
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The single attachment is a Uri to a file that exists on disk.
        assertTrue(new File(streams.get(0).getPath()).exists());
    }

    @Test
    public void mailAsAttachmentReportsAFileThatCannotBeWritten() {
        // A folder where the log file goes, for each name that the next seconds can give.
        for (int i = 0; i < 10; i++)
            new File(logDir, new java.text.SimpleDateFormat("'Log_'yyyy-MM-dd_HH-mm-ss'.txt'")
                    .format(new java.util.Date(System.currentTimeMillis() + i * 1000))).mkdirs();
        // Each file name the coming ten seconds could produce is taken by a folder, so writing
        // fails. The error dialog must show and the progress dialog must be closed.
        choose(3);
        waitFor("the error", () -> dialogMessage().equals(activity.getString(R.string.savelog_error)));
        assertFalse(progress(R.string.maillog_attachment_message).isShowing());
    }

    @Test
    public void mailASavedLogListsTheFilesOrSaysNoneFound() throws Exception {
        choose(4);
        assertEquals(activity.getString(R.string.saved_notfound), dialogMessage());
        logDir.mkdirs();
        // 2048 bytes show as "2.0 KiB", and the name is listed without .txt.
        Files.write(new File(logDir, "Log_#1.txt").toPath(), new byte[2048]);
        choose(4);
        ViewGroup item = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer)).getChildAt(0);
        assertEquals("Log_#1", ((TextView) item.getChildAt(0)).getText().toString());
        TextView size = (TextView) item.getChildAt(1);
        assertEquals("2.0 KiB", size.getText().toString());
        android.content.res.TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // The size uses the theme's secondary text color.
        assertEquals(theme.getColorStateList(0).getDefaultColor(), size.getCurrentTextColor());
        tap(item);
        assertEquals(Uri.fromFile(new File(logDir, "Log_#1.txt")), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aStoppedSaveDoesNotStopMailingASavedLog() {
        choose(0);
        waitFor("the done dialog", () -> dialogMessage().equals(activity.getString(R.string.savelog_done)));
        // The finished save's progress dialog is closed with its negative button, and mailing a
        // saved log must still go through afterwards.
        progress(R.string.savelog_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        choose(4);
        tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer)).getChildAt(0));
        assertEquals(Intent.ACTION_SEND, chosen().getAction());
    }

    /** Taps the save button, then the dialog's choice. */
    private void choose(int which) {
        activity.findViewById(R.id.fab_5).performClick();
        idle(0);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer);
        // Choices sit at even child positions, so choice n is child 2n; choice 4 is child 8.
        tap(items.getChildAt(which * 2));
        idle(0);
    }

    /** The progress dialog shown with the message. */
    private CustomDialog progress(int message) {
        // All shown dialogs are searched, because a later dialog may be the latest one. The match
        // is on how the message ends.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof CustomDialog && ((CustomDialog) dialog).getMessageTextView() != null
                    && ((CustomDialog) dialog).getMessageTextView().getText().toString().endsWith(activity.getString(message)))
                return (CustomDialog) dialog;
        throw new AssertionError("no dialog: " + activity.getString(message));
    }

    private Intent chosen() {
        // Waits until an activity start is queued, and peeks first so nothing is taken before it
        // is there.
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which is what the tests check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
