/*
 * Gathers diagnostics after a previous run ended badly. gomBaoCao first takes crash text from
 * FILE_NATIVE through docVaXoa, trying the external files dir and then the internal one. It then
 * asks lyDoThoatTruoc for the last abnormal exit the system recorded. When either exists, it
 * builds a header with app version, device, memory, screen and time, appends the exit line and
 * crash text, logs the result at warn level and writes it to FILE_BAO_CAO. Deleting the crash file
 * and storing the exit timestamp are what stop the same event from being reported twice.
 */
package com.telvitro.client;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a crash report from the crash text left in FILE_NATIVE and, on API 30+, the reason
 * the previous process exited.
 */
final class BaoVan {

    /** Crash text read (and deleted) on the next start. */
    static final String FILE_NATIVE = "mu-van.txt";

    /** Last collected report, overwritten each time. */
    static final String FILE_BAO_CAO = "mu-van-bao-cao.txt";

    private static final String TAG = "MuBaoVan";
    /**
     * Preference file and key that hold the timestamp of the newest exit already reported.
     */
    private static final String PREF = "mu_bao_van";
    private static final String PREF_MOC = "moc_thoat";

    private BaoVan() {
    }

    /**
     * Collects the pending crash text and the previous exit reason into one report, logs it and
     * saves it to FILE_BAO_CAO in the external files dir. Null if there is nothing to report.
     */
    static String gomBaoCao(Context app) {
        // Any unexpected exception becomes a logged warning and a null result, so a call at
        // startup never throws.
        try {
            String loiNative = null;
            File dir = app.getExternalFilesDir(null);
            if (dir != null) {
                // External text wins; when it yields text, the internal copy is neither read nor
                // deleted on this call.
                loiNative = docVaXoa(new File(dir, FILE_NATIVE));
            }
            if (loiNative == null) {
                loiNative = docVaXoa(new File(app.getFilesDir(), FILE_NATIVE));
            }

            // Runs even when crash text was found, because it marks the newest exit as seen as a
            // side effect.
            String lyDoThoat = lyDoThoatTruoc(app);
            // With neither source present, nothing is logged or written.
            if (loiNative == null && lyDoThoat == null) {
                return null;
            }

            StringBuilder b = new StringBuilder();
            b.append("MU-LOI ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(')');
            String nong = LibNong.banHienTai(app);
            // LibNong.banHienTai's result is appended only when it is non-empty.
            b.append(nong.isEmpty() ? "" : " nong " + nong);
            b.append('\n');
            b.append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                    .append(" | Android ").append(android.os.Build.VERSION.RELEASE)
                    .append(" (").append(android.os.Build.VERSION.SDK_INT).append(") | ")
                    .append(android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "?")
                    .append('\n');
            // This line is optional: any failure here drops only the RAM, screen and time line,
            // and the report is still built.
            try {
                android.app.ActivityManager am = (android.app.ActivityManager)
                        app.getSystemService(Context.ACTIVITY_SERVICE);
                android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
                // totalMem is in bytes, so 3,221,225,472 gives 3072 MB. The longer side comes
                // first, so a 1080x2400 portrait screen and its landscape form both print
                // 2400x1080.
                b.append("RAM ").append(mi.totalMem / (1024 * 1024)).append(" MB")
                        .append(" | man ").append(Math.max(dm.widthPixels, dm.heightPixels)).append('x')
                        .append(Math.min(dm.widthPixels, dm.heightPixels))
                        .append(" | ").append(new java.text.SimpleDateFormat("dd/MM HH:mm",
                                java.util.Locale.US).format(new java.util.Date()))
                        .append('\n');
            } catch (Exception ignore) {
            }
            if (lyDoThoat != null) {
                b.append(lyDoThoat).append('\n');
            }
            if (loiNative != null) {
                // Trimming drops trailing newlines from the crash text, so each section ends with
                // exactly one newline.
                b.append(loiNative.trim()).append('\n');
            }

            String baoCao = b.toString();
            Log.w(TAG, baoCao);

            // The report is saved only when the external dir exists, but it is returned either
            // way. Each save overwrites the previous report.
            if (dir != null) {
                try (FileOutputStream o = new FileOutputStream(new File(dir, FILE_BAO_CAO))) {
                    o.write(baoCao.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignore) {
                }
            }
            return baoCao;
        } catch (Exception e) {
            Log.w(TAG, "Gom bao cao loi: " + e);
            return null;
        }
    }

    /** Reads up to 16 KB of the file, then deletes it. */
    private static String docVaXoa(File f) {
        // A missing, non-regular or empty file returns null and is not deleted.
        if (f == null || !f.isFile() || f.length() <= 0) {
            return null;
        }
        // The finally deletes the file whether reading worked or not, so unreadable content is not
        // retried on every start.
        try {
            // Capped at 16 KB: a 40,000-byte file gets a 16,384-byte buffer, and the rest is lost
            // when the file is deleted.
            byte[] buf = new byte[(int) Math.min(f.length(), 16 * 1024)];
            int n;
            try (FileInputStream in = new FileInputStream(f)) {
                n = in.read(buf);
            }
            // A read of -1 or 0 bytes gives null rather than an empty string.
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            Log.w(TAG, "Doc " + f + " loi: " + e);
            return null;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Describes the most recent process exit of this package if it was abnormal and not reported
     * before; the reported timestamp is remembered in preferences.
     */
    private static String lyDoThoatTruoc(Context app) {
        // ApplicationExitInfo exists only from API 30.
        if (android.os.Build.VERSION.SDK_INT < 30) {
            return null;
        }
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    app.getSystemService(Context.ACTIVITY_SERVICE);
            // pid 0 selects every process of the package, and maxNum 1 keeps only the newest
            // entry.
            java.util.List<android.app.ApplicationExitInfo> ds = am.getHistoricalProcessExitReasons(
                    app.getPackageName(), 0, 1);
            if (ds == null || ds.isEmpty()) {
                return null;
            }
            android.app.ApplicationExitInfo moi = ds.get(0);

            android.content.SharedPreferences pref = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            long daXem = pref.getLong(PREF_MOC, 0L);
            // Entries at or before the stored mark were already handled. With the default of 0,
            // the first exit seen on a fresh install counts.
            if (moi.getTimestamp() <= daXem) {
                return null;
            }
            // Stored before the reason is checked, so an ordinary exit also moves the mark and is
            // never looked at again.
            pref.edit().putLong(PREF_MOC, moi.getTimestamp()).apply();

            String ten;
            // Only these abnormal reasons produce a line. Every other reason returns null.
            switch (moi.getReason()) {
                case android.app.ApplicationExitInfo.REASON_ANR:          ten = "TREO_ANR"; break;
                case android.app.ApplicationExitInfo.REASON_CRASH:        ten = "VAN_JAVA"; break;
                case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:  ten = "VAN_NATIVE"; break;
                case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:   ten = "HET_RAM"; break;
                case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: ten = "LOI_KHOI_DONG"; break;
                case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: ten = "QUA_TAI"; break;
                default: return null; // ordinary exit, nothing to report
            }
            // getPss and getRss are in KB, so integer division by 1024 gives MB; for example,
            // 524,288 KB prints 512MB.
            return "thoat=" + ten + " status=" + moi.getStatus()
                    + " pss=" + (moi.getPss() / 1024) + "MB"
                    + " rss=" + (moi.getRss() / 1024) + "MB"
                    + (moi.getDescription() != null ? " (" + moi.getDescription() + ")" : "");
        } catch (Exception e) {
            Log.w(TAG, "Doc ly do thoat loi: " + e);
            return null;
        }
    }
}
