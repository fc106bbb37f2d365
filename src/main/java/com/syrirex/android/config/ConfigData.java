/*
 * Copies a raw resource, found by name at run time, into the app's private files directory and
 * returns the absolute path of the copy.
 */
package com.syrirex.android.config;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigData {

    /**
     * Copies the raw resource name into the app's files as name.ext; returns the file's path, or
     * null when there is no such resource.
     */
    public static String copyRawFileToDest(Context context, String name, String ext) {
        // getIdentifier yields 0 for an unknown name; this is the only check made before any file
        // is touched.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0)
            return null;
        // An existing file of the same name is overwritten on every call. For example, name
        // "model" and ext "dat" give files/model.dat.
        File dest = new File(context.getFilesDir(), name + "." + ext);
        try {
            InputStream in = context.getResources().openRawResource(id);
            OutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
            in.close();
            return dest.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
