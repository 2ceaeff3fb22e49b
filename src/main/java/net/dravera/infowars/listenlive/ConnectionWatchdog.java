/*
 * Decides whether the read is still running by looking for a NetworkHelper.readUrl frame in the
 * reading thread's current stack, so the reader needs no flag of its own. With TIMEOUT_MS 3000 and
 * POLL_MS 100 it looks up to 30 times, and an interrupt or a finished read ends it quietly.
 */
package net.dravera.infowars.listenlive;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Watches a read of NetworkHelper.readUrl on another thread; when that read has not finished in
 * time, raises the activity's pendingCount and disconnects the connection, which ends the read.
 */
public class ConnectionWatchdog implements Runnable {
    static final long TIMEOUT_MS = 3000;
    private static final long POLL_MS = 100;

    private final Thread readingThread;
    private final HttpURLConnection connection;
    private final MergeMain activity;

    public ConnectionWatchdog(Thread readingThread, HttpURLConnection connection, MergeMain activity) {
        this.readingThread = readingThread;
        this.connection = connection;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            for (long waited = 0; waited < TIMEOUT_MS; waited += POLL_MS) {
                Thread.sleep(POLL_MS);
                if (!isReading()) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        Log.w("ConnectionWatchdog", "Read took too long, disconnecting");
        // Raised before the disconnect, so the count is already set by the time the read fails.
        activity.pendingCount++;
        connection.disconnect();
    }

    private boolean isReading() {
        // A thread that has ended gives an empty stack, which counts as not reading.
        for (StackTraceElement frame : readingThread.getStackTrace()) {
            if (frame.getClassName().equals(NetworkHelper.class.getName()) && frame.getMethodName().equals("readUrl")) {
                return true;
            }
        }
        return false;
    }
}
