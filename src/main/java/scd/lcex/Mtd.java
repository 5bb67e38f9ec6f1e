/*
 * Runs logcat as a child process, through a root shell when one is granted, and passes its output
 * to a Handler from a background reader thread, optionally recording accepted lines to numbered
 * text files on external storage. The process and its three streams live in static fields shared
 * by startLogcat, the reader thread and stopLogcat. The recorder's writer and counters are guarded
 * by the Mtd class monitor, because both the reader thread and the recorder methods touch them.
 * The expected order is startLogcat, then connectLogcatReader, with the recorder switched on and
 * off separately; stopLogcat tears all of it down. Small path helpers and an installed-app lister
 * share the class.
 */
package scd.lcex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Mtd
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Logcat
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static Process logcatProcess = null;
    /**
     * Holds the process started by clearLogcatBuffer; stopLogcat destroys it along with the logcat
     * process.
     */
    private static Process extraProcess = null;
    
    /**
     * Streams of whichever process startLogcat launched, root shell or plain logcat; the reader
     * thread reads is, and stopLogcat writes exit to os before closing all three.
     */
    private static DataOutputStream os;
    private static BufferedReader is, es;
    
    private static String args;
    
    /**
     * Stops the reader but never restarts it, so connectLogcatReader must follow before any line
     * is received. When a process is already running, only the handler and arguments are replaced
     * and no new process starts.
     */
    public static void startLogcat(String arguments, Handler handler)
    {
        disconnectLogcatReader();
        
        logcatHandler = handler;
        args = arguments;
        
        if (logcatProcess == null)
        {
            // The root attempt is made only on API 16 and later.
            boolean root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            
            // Try a root shell first, fall back to a plain logcat process
            if (root)
            {
                try
                {
                    String[] cmd = {"su"};
                    logcatProcess = Runtime.getRuntime().exec(cmd);
                    os = new DataOutputStream(logcatProcess.getOutputStream());
                    is = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                    es = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));

                    // Polls the shell's output every 100 ms for up to 30000 ms, so a su request
                    // that is never answered delays the fallback by about 30 seconds.
                    int tm = 0;
                    int tmout = 30000;
                    int tmsleep = 100;
                    
                    os.writeBytes("id\n");
                    os.flush();
                    
                    while (tm <= tmout)
                    {
                        if (is.ready())
                            break;
                        
                        Thread.sleep(tmsleep);
                        tm += tmsleep;
                    }

                    String s = null;
                    
                    if (is.ready())
                        s = is.readLine();
                    
                    if (s == null)
                        root = false;
                    else
                    {
                        // Root counts as granted only when the first line of id output contains
                        // uid=0; a null line or any other user leads to the plain logcat fallback.
                        if (!s.contains("uid=0"))
                            root = false;
                    }

                    if (root)
                    {
                        // The shell stays open as logcatProcess and logcat's output arrives on its
                        // is, so the reader sees the same stream as with the plain process.
                        os.writeBytes("logcat " + args + "\n");
                        os.flush();
                        
                        return;
                    }
                }
                catch (Exception e)
                {
                }
                
                // Closes the probe shell before falling back; this also ends any recording, since
                // stopLogcat closes the recorder.
                stopLogcat();
            }
            
            try
            {
                // Arguments are split on single spaces with no quoting: "-v time" gives logcat,
                // -v, time, and a quoted filter holding spaces is broken into several tokens.
                String[] cmd = ("logcat " + args).split(" ");
                logcatProcess = Runtime.getRuntime().exec(cmd);
                os = new DataOutputStream(logcatProcess.getOutputStream());
                is = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                es = new BufferedReader(new InputStreamReader(logcatProcess.getErrorStream()));
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Order matters: the reader is joined before the streams it reads are closed. Returns the
     * recorder's close result; with nothing started, each failing step is swallowed and the call
     * still returns.
     */
    public static boolean stopLogcat()
    {
        boolean result = true;
        
        disconnectLogcatReader();
        result = disconnectLogcatRecorder();
        
        try
        {
            os.writeBytes("exit\n");
            os.flush();
        }
        catch (Exception e)
        {
        }
        
        try
        {
            os.close();
            is.close();
            es.close();
        }
        catch (Exception e)
        {
        }
        
        try
        {
            if (logcatProcess != null)
                logcatProcess.destroy();

            if (extraProcess != null)
                extraProcess.destroy();
        }
        catch (Exception e)
        {
        }
        
        logcatProcess = null;
        extraProcess = null;
        
        return result;
    }
    
    /**
     * Written by disconnectLogcatReader and read by the reader thread, hence volatile so the loop
     * sees the change.
     */
    private static volatile boolean stopThread = false;
    /**
     * True means not recording; connectLogcatRecorder clears it only when the file opened.
     */
    private static boolean stopRecLogcat = true;
    /**
     * recCount counts lines in the current part file and triggers a split at recSplit; recTotal
     * counts lines since the last new file, across all its parts.
     */
    private static int recCount = 0;
    private static int recTotal = 0;
    private static int recSplit = 2000;
    private static String recLogFile = null;
    private static String logSubFilter = "";
    private static boolean logSubFilterCS = false;
    private static FileWriter fwLogcat = null;
	
    /**
     * Starts a thread that drains is whenever lines are ready and posts them to logcatHandler:
     * what 0 carries an accepted line, what 2 a line the filter rejected, and what 1 carries no
     * line. It reads the static is, so startLogcat must have set up a process first.
     */
    public static void connectLogcatReader()
    {
        stopThread = false;
        
        logcatReader = new Thread()
        {
            public void run()
            {
                // Any exception, such as an interrupt during the sleep or a failed write, ends the
                // thread silently; isLogcatReaderConnected then returns false.
                try
                {
                    while (!stopThread)
                    {
                        int counter = 0;

                        // The filter is read once per drain pass, so a changed filter takes effect
                        // from the next pass.
                        String filter;
                        
                        if (logSubFilterCS)
                            filter = logSubFilter;
                        else
                            filter = logSubFilter.toLowerCase();
                        
                        while (!stopThread)
                        {
                            if (!is.ready())
                                break;

                            String s = is.readLine();
                            // Lines of two characters or fewer are dropped without any message.
                            boolean received = s.length() > 2;

                            if (received)
                            {
                                boolean accept;

                                if (s.length() <= 2)
                                    accept = false;
                                else
                                {
                                    // An empty filter accepts every line; otherwise the match is a
                                    // plain substring test, with both sides lower-cased when
                                    // case-insensitive.
                                    if (logSubFilter.length() == 0)
                                        accept = true;
                                    else
                                    {
                                        if (logSubFilterCS)
                                            accept = s.contains(filter);
                                        else
                                            accept = s.toLowerCase().contains(filter);
                                    }
                                }

                                if (accept)
                                {
                                    Message.obtain(logcatHandler, 0, s).sendToTarget();

                                    // Held against disconnectLogcatRecorder, so a stop on the UI
                                    // thread never closes the writer between the check and the
                                    // write.
                                    synchronized (Mtd.class)
                                    {
                                        if (!stopRecLogcat)
                                        {
                                            if (fwLogcat != null)
                                            {
                                                recCount++;
                                                fwLogcat.write(s + "\n\n");
                                            }

                                            if (recCount >= recSplit)
                                            {
                                                recCount = 0;

                                                // The recorder methods are static synchronized on
                                                // the same monitor already held here, so these
                                                // nested calls re-enter it rather than wait. The
                                                // next part file starts with recCount at 0 while
                                                // recTotal keeps counting across parts.
                                                disconnectLogcatRecorder();
                                                connectLogcatRecorder(false);
                                            }

                                            recTotal++;
                                        }
                                    }

                                    // counter is checked before it is increased, so the first
                                    // what-1 message of a pass goes out on the 102nd accepted line
                                    // and later ones every 101 lines.
                                    if (counter > 100)
                                    {
                                        Message.obtain(logcatHandler, 1).sendToTarget();
                                        counter = 0;
                                    }

                                    counter++;
                                }
                                else
                                    Message.obtain(logcatHandler, 2, s).sendToTarget();
                            }
                        }

                        // When nothing is ready the thread sleeps 100 ms, then sends what 1 if
                        // this pass accepted any line.
                        Thread.sleep(100);

                        if (counter > 0)
                            Message.obtain(logcatHandler, 1).sendToTarget();
                    }
                }
                catch (Exception e)
                {
                }
            }
         };
         
         logcatReader.start();
    }
    
    /**
     * Sets the stop flag and, if the thread was running, blocks the caller until it leaves its
     * loop, which can take up to one 100 ms sleep.
     */
    public static void disconnectLogcatReader()
    {
        boolean live = logcatReader != null && logcatReader.isAlive();

        stopThread = true;
        
        if (live)
        {
            try
            {
                logcatReader.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    public static boolean isLogcatReaderConnected()
    {
        boolean result = false;
        
        if (logcatReader != null)
            result = logcatReader.isAlive();
        
        return result;
    }
    
    /**
     * Creates LogcatX under external storage if needed. With newFile true the name comes from the
     * local time, zero-padded, as Log_YYYY-MM-DD_HH-MM-SS.txt; with false, recLogFile must already
     * hold a name from an earlier call.
     */
    public static synchronized boolean connectLogcatRecorder(boolean newFile)
    {
        boolean success = true;
        String sdcard = addSlash(getExternalPrimaryStorageDir());
        String dir = sdcard + "LogcatX/";
        
        if (new File(dir).exists())
            success = true;
        else
            success = new File(dir).mkdirs();
        
        if (success)
        {
            recCount = 0;
        
            if (newFile)
            {
                recTotal = 0;
                
                Calendar c = new GregorianCalendar();
                String y = c.get(Calendar.YEAR) + "";
                // Calendar.MONTH counts from 0, hence the +1: a MONTH of 2 becomes "03".
                String m = ((c.get(Calendar.MONTH) + 1 <= 9) ? "0" : "") + (c.get(Calendar.MONTH) + 1);
                String d = ((c.get(Calendar.DATE) <= 9) ? "0" : "") + c.get(Calendar.DATE);
                String h = ((c.get(Calendar.HOUR_OF_DAY) <= 9) ? "0" : "") + c.get(Calendar.HOUR_OF_DAY);
                String t = ((c.get(Calendar.MINUTE) <= 9) ? "0" : "") + c.get(Calendar.MINUTE);
                String s = ((c.get(Calendar.SECOND) <= 9) ? "0" : "") + c.get(Calendar.SECOND);

                recLogFile = dir + "Log_" + y + "-" + m + "-" + d + "_" + h + "-" + t + "-" + s + ".txt";
            }
            else
            {
                int splitname;
                
                // Part names derive from the base name: Log_X.txt gives Log_X_Part2.txt, and from
                // Log_X_Part2.txt the search restarts at Log_X_Part2 and moves to the first free
                // number, such as Log_X_Part3.txt.
                if (recLogFile.contains("_Part"))
                    splitname = recLogFile.lastIndexOf("_Part");
                else
                    splitname = recLogFile.lastIndexOf(".txt");
                
                String fn = recLogFile.substring(0, splitname) + "_Part";
                int n = 2;

                while (true)
                {
                    if (!new File(fn + n + ".txt").exists())
                        break;

                    n++;
                }

                recLogFile = fn + n + ".txt";
            }
        
            try
            {
                // Appends, so a log saved under the same name in the same second is kept.
                fwLogcat = new FileWriter(recLogFile, true);
                // Each file starts with the local date and time between dashes;
                // disconnectLogcatRecorder writes a matching footer.
                fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");
            }
            catch (Exception e)
            {
                success = false;
            }
        }

        // Recording is switched on only on success; a failed directory or file leaves it off.
        stopRecLogcat = !success;
        
        return success;
    }
    
    /**
     * Always switches recording off, even with no open file. Returns false only when writing the
     * footer or closing fails; the file is closed and let go either way.
     */
    public static synchronized boolean disconnectLogcatRecorder()
    {
        boolean result = true;
        
        // Switched off first, inside the lock, so the reader thread's next check skips writing
        // even before the file is closed.
        stopRecLogcat = true;
        
        if (fwLogcat != null)
        {
            try
            {
                fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
                fwLogcat.close();
            }
            catch (Exception e)
            {
                result = false;

                try
                {
                    fwLogcat.close();
                }
                catch (Exception x)
                {
                }
            }

            fwLogcat = null;
        }
        
        return result;
    }
    
    /**
     * Reflects the flag only, not whether a file is open.
     */
    public static boolean isLogcatRecorderConnected()
    {
        return !stopRecLogcat;
    }
    
    /**
     * Counts lines recorded since the last connectLogcatRecorder(true), including all split parts.
     */
    public static int getRecLogcatCount()
    {
        return recTotal;
    }
    
    public static String getRecLogcatFile()
    {
        return recLogFile;
    }
    
    /**
     * Takes effect at the reader's next written line; a value of 0 or less makes each recorded
     * line start a new part file.
     */
    public static void setRecLogcatSplit(int lines)
    {
        recSplit = lines;
    }
        
    /**
     * For case-insensitive matching the reader lower-cases this at the start of each pass, not
     * here.
     */
    public static void setLogcatSubstringFilter(String filter)
    {
        logSubFilter = filter;
    }
    
    public static void setLogcatCaseSensitive(boolean caseSensitive)
    {
        logSubFilterCS = caseSensitive;
    }
    
    /**
     * Uses the same root probe as startLogcat. On success it writes "logcat -c" and "exit" and
     * closes its streams, so the shell ends by itself once the log is cleared; it stays in
     * extraProcess for stopLogcat to destroy. Otherwise the probe shell is closed and a plain
     * "logcat -c" process is started. Either way it returns only once the clearing process has
     * ended, so a logcat started next reads only lines logged after the clear.
     */
    public static void clearLogcatBuffer()
    {
        boolean root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        
        if (root)
        {
            // Locals shadow the static streams so the running logcat's os and is stay untouched.
            DataOutputStream os = null;
            BufferedReader is = null;
            
            try
            {
                String[] cmd = {"su"};
                // Stored in the shared extraProcess field, where stopLogcat can destroy it.
                extraProcess = Runtime.getRuntime().exec(cmd);
                os = new DataOutputStream(extraProcess.getOutputStream());
                is = new BufferedReader(new InputStreamReader(extraProcess.getInputStream()));

                int tm = 0;
                int tmout = 30000;
                int tmsleep = 100;

                os.writeBytes("id\n");
                os.flush();

                while (tm <= tmout)
                {
                    if (is.ready())
                        break;

                    Thread.sleep(tmsleep);
                    tm += tmsleep;
                }

                String s = null;

                if (is.ready())
                    s = is.readLine();

                if (s == null)
                    root = false;
                else
                {
                    if (!s.contains("uid=0"))
                        root = false;
                }

                if (root)
                {
                    os.writeBytes("logcat -c\n");
                    os.writeBytes("exit\n");
                    os.flush();
                    os.close();
                    is.close();
                    extraProcess.waitFor();

                    return;
                }
            }
            catch (Exception e)
            {
            }
            
            try
            {
                // Reached when the probe failed or threw; the probe shell is told to exit, closed
                // and destroyed before plain logcat -c runs.
                os.writeBytes("exit\n");
                os.flush();
            }
            catch (Exception e)
            {
            }

            try
            {
                os.close();
                is.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                extraProcess.destroy();
            }
            catch (Exception e)
            {
            }
            
            extraProcess = null;
        }
        
        try
        {
            extraProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            extraProcess.waitFor();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Receives the what 0, 1 and 2 messages from the reader thread; set by startLogcat.
     */
    private static Handler logcatHandler;
    /**
     * The current reader thread, kept so disconnectLogcatReader can join it and
     * isLogcatReaderConnected can check it.
     */
    private static Thread logcatReader;
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Other
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String nameOnly(String path)
    {
        // Returns the last path component, ignoring one trailing slash: "/a/b/" gives "b", "b"
        // with no slash is returned as is, and "/" stays "/".
        if (!path.equals("/"))
        {
            String s = path;
            
            if (s.endsWith("/"))
                s = s.substring(0, s.length() - 1);
            
            int c = s.lastIndexOf("/") + 1;
            
            if (c > 0)
                s = s.substring(c);
            
            path = s;
        }
        
        return path;
    }
    
    public static String pathOnly(String path)
    {
        // Returns the parent with its trailing slash: "/a/b/" gives "/a/" and "/a" gives "/". A
        // path with no slash, such as "b", comes back unchanged rather than empty.
        if (!path.equals("/"))
        {
            String s = path;
            
            if (s.endsWith("/"))
                s = s.substring(0, s.length() - 1);
            
            int c = s.lastIndexOf("/") + 1;
            
            if (c > 0)
                s = s.substring(0, c);
            
            path = s;
        }
        
        return path;
    }
    
    public static String addSlash(String path)
    {
        if (!path.endsWith("/"))
            path += "/";
        
        return path;
    }
    
    public static String remSlash(String path)
    {
        // Removes one trailing slash only, so "a//" becomes "a/"; the root "/" is kept.
        if (!path.equals("/"))
        {
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
        }
        
        return path;
    }
    
    public static String getExternalPrimaryStorageDir()
    {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        if (dir == null)
            dir = System.getenv("EXTERNAL_STORAGE");
        
        return dir;
    }
    
    private static boolean stopLoading;
    
    /**
     * Lists installed apps as "label;package;apk path;data dir" strings, sorted
     * case-insensitively, which in effect orders them by label first. A null srcDir keeps all
     * apps; a prefix keeps apps whose APK path starts with it, and a leading "-" inverts that, so
     * "-/system/" keeps apps outside /system/.
     */
    public static String[] getInstalledApkInfo(String srcDir, Context context, String[] excluded)
    {
        stopLoading = false;
        
        PackageManager pm = context.getPackageManager();
        String[] apks;
        
        List<ApplicationInfo> ai = pm.getInstalledApplications(0);
        ArrayList<String> al = new ArrayList<String>();
        boolean allbut = false;
        
        if (srcDir != null)
        {
            if (srcDir.startsWith("-"))
            {
                allbut = true;
                srcDir = srcDir.substring(1);
            }
        }
        
        for (ApplicationInfo item : ai)
        {
            if (!stopLoading)
            {
                try
                {
                    String apkpath = item.sourceDir;
                    boolean add = false;

                    if (srcDir == null)
                        add = true;
                    else
                    {
                        if (!allbut)
                        {
                            if (apkpath.startsWith(srcDir))
                                add = true;
                        }
                        else
                        {
                            if (!apkpath.startsWith(srcDir))
                                add = true;
                        }
                    }

                    if (add)
                    {
                        String pkgname = item.packageName;
                        String datadir = item.dataDir;
                        String appname = pkgname;

                        try
                        {
                            // getApplicationLabel returns a CharSequence; a label that is not a
                            // String fails the cast and the package name is kept instead.
                            appname = (String)pm.getApplicationLabel(item);
                        }
                        catch (Exception e)
                        {
                        }

                        al.add(appname + ";" + pkgname + ";" + apkpath + ";" + datadir);
                    }
                }
                catch (Exception e)
                {
                    // Skip entries that can't be read
                }
            }
            else
            {
                // Stopping drops the partial list, so an empty array is returned.
                al = new ArrayList<String>();
                break;
            }
        }

        if (excluded != null)
        {
            // Exclusions match whole entry strings in the same four-field format, and each removes
            // one matching entry only.
            for (String item : excluded)
                al.remove(item);
        }
        
        apks = al.toArray(new String[0]);
        
        Arrays.sort(apks, String.CASE_INSENSITIVE_ORDER);
        
        return apks;
    }
}
