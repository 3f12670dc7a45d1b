/*
 * init reads the id from a private file. When the file is missing or its first line is empty, it
 * makes a random UUID and writes it. The id is then cached in memory; getUndi returns null until
 * init succeeds, which isReady reports. AppInfoSource's context must be set before init.
 */
package net.talveren.atlas.internal.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.talveren.atlas.AtlasError;

/**
 * The undi: this install's device id, made once at random and kept in the app's private files, so
 * it stays the same across restarts.
 */
public final class DeviceInfoSource {
    private static final String UNDI_FILE = "atlas_undi";

    private static String sUndi;

    public static void init() throws IOException, IllegalStateException, AtlasError {
        Context context = AppInfoSource.getContext();
        if (context == null) {
            throw new IllegalStateException("AppInfoSource has no context");
        }
        String undi = readUndi(context);
        // Null means there is no file and empty means a blank first line; both cases get a new
        // UUID in its 36-character text form.
        if (undi == null || undi.isEmpty()) {
            undi = UUID.randomUUID().toString();
            // MODE_PRIVATE replaces the file. try-with-resources closes the stream even if the
            // write throws, and init then throws before sUndi is set.
            try (OutputStream out = context.openFileOutput(UNDI_FILE, Context.MODE_PRIVATE)) {
                out.write(undi.getBytes(StandardCharsets.UTF_8));
            }
        }
        sUndi = undi;
    }

    private static String readUndi(Context context) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(UNDI_FILE), StandardCharsets.UTF_8))) {
            // Only the first line is read; the write adds no newline, so the whole UUID fits on
            // it.
            return reader.readLine();
        } catch (FileNotFoundException e) {
            // A missing file is the first-run case; other IOExceptions leave init.
            return null;
        }
    }

    public static boolean isReady() {
        return sUndi != null;
    }

    public static String getUndi() {
        return sUndi;
    }
}
