/*
 * Exercises Mtd directly, without the logcat screen. startLogcat is handed a Handler whose
 * messages carry each line's text: what 0 for lines that pass the substring filter and what 2 for
 * lines it rejects, which the handler sorts into shown and hidden. The other tests check how
 * connectLogcatRecorder numbers parts after a base name, and that clearLogcatBuffer empties the
 * buffer and leaves no child process running.
 */
package scd.lcex;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules that the logcat screen rests on: Mtd's line filter and the recorder's part names. */
public class MtdTest extends AppTestBase {

    private final List<String> shown = new ArrayList<>();
    private final List<String> hidden = new ArrayList<>();
    /**
     * Bound to the main looper, so messages are delivered while the test idles inside waitFor.
     * Other what values are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                shown.add((String) msg.obj);
            if (msg.what == 2)
                hidden.add((String) msg.obj);
        }
    };

    @Test
    public void filterFollowsTheCaseSettingAndShortLinesAreDropped() {
        log("main", 'I', "A", "Apple pie");
        log("main", 'I', "A", "apple tart");
        log("main", 'I', "A", "banana");
        // "ok" ends up in neither list; the wait in read is met by the other three lines.
        log("main", 'I', "A", "ok");
        Mtd.setLogcatSubstringFilter("apple");
        Mtd.setLogcatCaseSensitive(false);
        read();
        assertEquals(List.of("Apple pie", "apple tart"), shown);
        assertEquals(List.of("banana"), hidden);

        // Stopped before reading again, so the second read starts over and reports the same buffer
        // under the new case setting.
        Mtd.stopLogcat();
        shown.clear();
        hidden.clear();
        Mtd.setLogcatCaseSensitive(true);
        read();
        assertEquals(List.of("apple tart"), shown);
        assertEquals(List.of("Apple pie", "banana"), hidden);
    }

    @Test
    public void partsTakeTheLowestFreeNumberAfterTheBaseName() throws Exception {
        // true starts a new base name; false continues with the next free part number. Part2 taken
        // by hand, so the next parts are Part3 and then Part4.
        assertTrue(Mtd.connectLogcatRecorder(true));
        String base = Mtd.getRecLogcatFile().replace(".txt", "");
        Mtd.disconnectLogcatRecorder();
        new File(base + "_Part2.txt").createNewFile();
        assertTrue(Mtd.connectLogcatRecorder(false));
        assertEquals(base + "_Part3.txt", Mtd.getRecLogcatFile());
        assertTrue(Mtd.connectLogcatRecorder(false));
        assertEquals(base + "_Part4.txt", Mtd.getRecLogcatFile());
        Mtd.disconnectLogcatRecorder();
    }

    @Test
    public void clearingTheBufferEmptiesItAndLeavesNoShellBehind() {
        // Children that exist beforehand are recorded, so the final check only requires that no
        // new process remains.
        java.util.Set<ProcessHandle> before = new java.util.HashSet<>();
        ProcessHandle.current().children().forEach(before::add);
        log("main", 'I', "A", "old line");
        Mtd.clearLogcatBuffer();
        waitFor("the buffer cleared", () -> new File(BUFFERS, "main").length() == 0);
        waitFor("the shell gone", () -> ProcessHandle.current().children().allMatch(before::contains));
    }

    private void read() {
        Mtd.startLogcat("-v raw *:V", handler);
        Mtd.connectLogcatReader();
        // Three of the four lines lead to a message. settle afterwards gives any further message
        // time to arrive, so the asserts would see it.
        waitFor("the lines", () -> shown.size() + hidden.size() == 3);
        settle();
    }
}
