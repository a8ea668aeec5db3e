/*
 * Reads the version string of the installed hot library from a small text file in the app's
 * private files dir. A missing, empty or unreadable file gives an empty string instead of an
 * exception.
 */
package com.telvitro.client;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** The hot-updated native game library, as far as this part of the client needs it. */
final class LibNong {

    /** Version of the installed hot library, written beside it in the files dir. */
    static final String FILE_BAN = "lib-nong-ban.txt";

    private static final String TAG = "MuLibNong";

    private LibNong() {
    }

    /** Version of the hot library installed now, trimmed; "" when there is none. */
    static String banHienTai(Context app) {
        File f = new File(app.getFilesDir(), FILE_BAN);
        if (!f.isFile() || f.length() <= 0) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer holds at most 256 bytes, so an oversized file cannot force a large
            // allocation.
            byte[] buf = new byte[(int) Math.min(f.length(), 256)];
            int n = in.read(buf);
            // trim drops surrounding spaces and newlines. The BaoVan test writes " 3.1.4\n" and
            // expects "3.1.4" in its report header.
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            Log.w(TAG, "Doc " + f + " loi: " + e);
            return "";
        }
    }
}
