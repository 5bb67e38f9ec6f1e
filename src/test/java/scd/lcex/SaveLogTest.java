package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.matches("(?s)---- .+ ----\n\n.*first line\n\n.*second line\n\n---- .+ ----\n"));
    }

    @Test
    public void saveAndRecordStartsRecording() throws Exception {
        choose(1);
        waitFor("the recorder", Mtd::isLogcatRecorderConnected);
        log("main", 'I', "A", "recorded line");
        waitFor("the recorded line", () -> Mtd.getRecLogcatCount() == 1);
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
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*first line\n\n.*second line\n\n"));
    }

    @Test
    public void mailAsAttachmentSendsTheSavedFile() {
        choose(3);
        Intent mail = chosen();
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(new File(streams.get(0).getPath()).exists());
    }

    @Test
    public void mailASavedLogListsTheFilesOrSaysNoneFound() throws Exception {
        choose(4);
        assertEquals(activity.getString(R.string.saved_notfound), dialogMessage());
        logDir.mkdirs();
        Files.write(new File(logDir, "Log_1.txt").toPath(), new byte[2048]);
        choose(4);
        ViewGroup item = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer)).getChildAt(0);
        assertEquals("Log_1", ((TextView) item.getChildAt(0)).getText().toString());
        assertEquals("2.0 KiB", ((TextView) item.getChildAt(1)).getText().toString());
        tap(item);
        assertEquals(Uri.fromFile(new File(logDir, "Log_1.txt")), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Taps the save button, then the dialog's choice. */
    private void choose(int which) {
        activity.findViewById(R.id.fab_5).performClick();
        idle(0);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer);
        tap(items.getChildAt(which * 2));
        idle(0);
    }

    private Intent chosen() {
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
