/*
 * One process-wide handler appends the thread name, a millisecond timestamp and the stack trace of
 * each uncaught exception to crash.log. It then passes the exception on to whatever default
 * handler was installed before it. init must run before any crash, because the stored context
 * supplies the files directory.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to files/crash.log, then hands it to the handler it replaced.
 */
public class MDUncatchExHandler implements Thread.UncaughtExceptionHandler {
    private static final MDUncatchExHandler instance = new MDUncatchExHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static MDUncatchExHandler getAppExceptionHandler() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The identity check stops a second init from storing this handler as its own predecessor,
        // which would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true));
            writer.println(thread.getName() + " " + System.currentTimeMillis());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }
}
