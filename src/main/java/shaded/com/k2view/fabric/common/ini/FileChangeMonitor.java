/*
 * Watches registered files from a background thread and calls a file's reload callback once its
 * modification time has changed and then stayed the same for one full polling cycle. A single
 * static instance is created by start and closed by stop. Registration before start is dropped
 * silently. register and the polling loop are synchronized on the instance, so the file list does
 * not change during a scan.
 */
package shaded.com.k2view.fabric.common.ini;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import shaded.com.k2view.fabric.common.Log;
import shaded.com.k2view.fabric.common.Util;

public class FileChangeMonitor implements Runnable, AutoCloseable {

    private static final long POLLING_TIME = 1000;

    //====================================================================

    private static final Log log = Log.a(FileChangeMonitor.class);

    private static class ReloadedFile {
        private File file;
        private Runnable reloadFunction;
        /**
         * Set when a new timestamp is seen and cleared after the callback runs or fails.
         */
        private boolean changed = false;
        private long lastRecordedTimestamp;

        private ReloadedFile(File f, Runnable r, long t) {
            file = f;
            reloadFunction = r;
            lastRecordedTimestamp = t;
        }
    }

    private final Thread thread;
    private List<ReloadedFile> monitors = new ArrayList<>();
    /**
     * Volatile, so the polling thread sees the false written by close.
     */
    private volatile boolean running = true;
    private static FileChangeMonitor instance;

    private FileChangeMonitor() {
        thread = Util.thread("FileChangeMonitor", this);
    }

    public static void registerFile(File file, Runnable callback) {
        if (instance != null) {
            instance.register(file, callback);
        }
    }

    public static void start() {
        instance = new FileChangeMonitor();
    }

    public static void stop() {
        instance.close();
    }

    public static void registerResource(String resource, Runnable callback) {
        // Only resources that sit on the file system can be watched, because new File(URI) accepts
        // only file: URIs.
        registerFile(new File(Util.rte(() -> FileChangeMonitor.class.getResource("/" + resource).toURI())), callback);
    }

    private synchronized void register(File file, Runnable callback) {
        // The current timestamp is recorded now, so content that already exists at registration is
        // not reloaded.
        monitors.add(new ReloadedFile(file, callback, file.lastModified()));
    }

    private synchronized void pollingFiles() {
        for (ReloadedFile rFile : monitors) {
            // A missing file is skipped with its state kept, so a pending change is reloaded once
            // the file reappears and stays stable.
            if (!rFile.file.exists()) {
                continue;
            }
            // a change is reloaded only once the timestamp is stable for a full polling cycle
            if (rFile.file.lastModified() != rFile.lastRecordedTimestamp) {
                rFile.changed = true;
                rFile.lastRecordedTimestamp = rFile.file.lastModified();
            } else if (rFile.changed) {
                try {
                    rFile.reloadFunction.run();
                    // Read again after the callback, so a callback that writes the file itself
                    // does not trigger a second reload.
                    rFile.lastRecordedTimestamp = rFile.file.lastModified();
                    rFile.changed = false;
                    log.info(rFile.file.getName() + " was reloaded");
                } catch (Exception e) {
                    log.error(rFile.file.getName() + " was changed, but failed to reload", e);
                    // Clearing the flag stops a failed change from being retried every second.
                    // Only the next modification triggers another attempt.
                    rFile.changed = false;
                }

            }
        }
    }

    public void run() {
        while (running) {
            Util.sleep(POLLING_TIME);
            pollingFiles();
        }
    }

    public void close() {
        Util.rte(() -> {
            // join can wait up to one full sleep plus a poll before the thread sees the flag.
            this.running = false;
            this.thread.join();
        });
    }
}
