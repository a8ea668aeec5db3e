/*
 * Two update paths share one HTTP layer, trying each base folder from thuMucGoc in order as a
 * mirror. docApkMoi reads a key=value description from the first folder that serves a valid one,
 * and taiApk then fetches that APK. dongBoFile reads a tab-separated file list and compares each
 * entry with the copy under the game root, using the GHI_NHO record as a cache of md5s already
 * verified. It downloads only the differing files, named by md5 under THU_MUC_FILE, and rewrites
 * the record afterwards. Every download goes through taiVe, which writes a .tmp file, checks its
 * md5 and only then replaces the target, so a broken transfer never leaves a partial file at the
 * real path.
 */
package com.telvitro.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks for a new APK and keeps single game files up to date against a list of
 * "md5 TAB size TAB path" lines published next to the data URLs.
 */
final class CapNhat {

    private static final String TAG = "MuCapNhat";

    /** Size limit for the downloaded list and the local record file. */
    private static final int GIOI_HAN_DANH_SACH = 4 * 1024 * 1024;

    /** Description of the newest APK, relative to each base URL. */
    static final String APK_MOI = "apk-moi.txt";

    /** File list, relative to each base URL. */
    static final String DANH_SACH = "cap-nhat/danh-sach.txt";

    /** Folder of files named by their md5, relative to each base URL. */
    static final String THU_MUC_FILE = "cap-nhat/f/";

    /** One line of the file list: md5, size, path. */
    static final class Dong {
        /**
         * Lowercase 32-digit hex, as enforced by docDanhSach. It is also the file's name under
         * THU_MUC_FILE.
         */
        String md5;
        long size;
        /**
         * Uses '/' separators. Lowercased, it is the key in the local record.
         */
        String duongDan;
    }

    /** Local record of "md5 TAB path" for files already verified. */
    static final String GHI_NHO = ".mu_capnhat.txt";

    private CapNhat() {
    }

    /** Base folders (ending with '/') of the given URLs, query strings removed. */
    static List<String> thuMucGoc(String[] danhSachUrl) {
        List<String> ds = new ArrayList<>();
        for (String url : danhSachUrl) {
            // The query is cut first so a slash inside it cannot be taken as the folder boundary.
            int q = url.indexOf('?');
            if (q >= 0) {
                url = url.substring(0, q);
            }
            int s = url.lastIndexOf('/');
            if (s > "https://".length()) {
                ds.add(url.substring(0, s + 1));
            }
        }
        return ds;
    }

    /** Contents of apk-moi.txt. */
    static final class ApkMoi {
        int versionCode;
        String versionName = "";
        String url = "";
        String md5 = "";
        /**
         * -1 means unknown, in which case taiVe falls back to the response Content-Length.
         */
        long size = -1;
        /**
         * True only when the value is exactly "1".
         */
        boolean batBuoc;
        String ghiChu = "";
    }

    /** Reads apk-moi.txt from the first base folder that has a valid one; null if none does. */
    static ApkMoi docApkMoi(List<String> thuMucGoc) {
        for (String goc : thuMucGoc) {
            try {
                // The time query bypasses caches. A file over 64 KB throws, and the catch moves on
                // to the next folder.
                byte[] b = taiNho(goc + APK_MOI + "?t=" + System.currentTimeMillis(), 64 * 1024);
                if (b == null) {
                    continue;
                }
                ApkMoi m = new ApkMoi();
                for (String dong : new String(b, StandardCharsets.UTF_8).split("\n")) {
                    dong = dong.trim();
                    int eq = dong.indexOf('=');
                    // eq <= 0 covers both a line without '=' (-1) and a line with an empty key
                    // (0).
                    if (dong.isEmpty() || dong.startsWith("#") || eq <= 0) {
                        continue;
                    }
                    String khoa = dong.substring(0, eq).trim();
                    String val = dong.substring(eq + 1).trim();
                    switch (khoa) {
                        // A number that fails to parse throws, which discards this folder's whole
                        // description.
                        case "versionCode": m.versionCode = Integer.parseInt(val); break;
                        case "versionName": m.versionName = val; break;
                        // A relative url is resolved against the folder it was read from.
                        case "url": m.url = val.startsWith("http") ? val : goc + val; break;
                        case "md5": m.md5 = val.toLowerCase(java.util.Locale.ROOT); break;
                        case "size": m.size = Long.parseLong(val); break;
                        case "batBuoc": m.batBuoc = "1".equals(val); break;
                        // A literal backslash-n in the file becomes a real line break.
                        case "ghiChu": m.ghiChu = val.replace("\\n", "\n"); break;
                        default: break;
                    }
                }
                // A description without a positive versionCode, a url or a well-formed md5 is
                // skipped in favour of the next folder.
                if (m.versionCode <= 0 || m.url.isEmpty() || !m.md5.matches("[0-9a-f]{32}")) {
                    Log.w(TAG, "apk-moi.txt thieu truong (" + goc + ")");
                    continue;
                }
                return m;
            } catch (Exception e) {
                Log.w(TAG, "Doc apk-moi.txt loi (" + goc + "): " + e);
            }
        }
        return null;
    }

    /** Downloads the new APK into the folder after removing old .apk and .tmp files there. */
    static File taiApk(ApkMoi m, File thuMuc, TienDo td) throws IOException {
        if (!thuMuc.isDirectory() && !thuMuc.mkdirs()) {
            throw new IOException("Không tạo được thư mục " + thuMuc);
        }
        // Earlier downloads and leftover temp files are removed, so the folder keeps only the APK
        // about to be fetched.
        File[] cu = thuMuc.listFiles();
        if (cu != null) {
            for (File f : cu) {
                if (f.getName().endsWith(".apk") || f.getName().endsWith(".tmp")) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
        // The file is named by versionCode, for example MuTSO-42.apk.
        File apk = new File(thuMuc, "MuTSO-" + m.versionCode + ".apk");
        taiVe(m.url, apk, m.md5, m.size, "Đang tải bản " + m.versionName, td);
        return apk;
    }

    /**
     * Called synchronously on the downloading thread.
     */
    interface TienDo {
        /** Progress: {@code done} bytes of {@code total} (total may be unknown, i.e. &lt;= 0). */
        void bao(String nhan, long done, long total);
    }

    /**
     * Downloads every listed file whose size or md5 differs from the local copy.
     *
     * @return number of files updated from the first base folder whose list could be read, or -1 if none
     */
    static int dongBoFile(List<String> thuMucGoc, File gocGame, TienDo td) {
        // Only the first folder whose list downloads and parses is used. A list with no valid
        // lines still counts and returns 0.
        for (String goc : thuMucGoc) {
            List<Dong> ds;
            try {
                byte[] b = taiNho(goc + DANH_SACH + "?t=" + System.currentTimeMillis(),
                        GIOI_HAN_DANH_SACH);
                if (b == null) {
                    continue;
                }
                ds = docDanhSach(new String(b, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "Doc danh-sach loi (" + goc + "): " + e);
                continue;
            }

            // A missing record gives an empty map, so every same-size file is hashed once.
            Map<String, String> daCo = docGhiNho(new File(gocGame, GHI_NHO));
            List<Dong> canTai = new ArrayList<>();
            long byteCan = 0;
            for (Dong d : ds) {
                try {
                    // An IOException from fileTrongGoc skips only this entry.
                    File day = PreloadActivity.fileTrongGoc(gocGame, d.duongDan);
                    String khoa = d.duongDan.toLowerCase(java.util.Locale.ROOT);
                    // Same size: trust the recorded md5, otherwise hash the file once.
                    if (day.isFile() && day.length() == d.size) {
                        if (d.md5.equals(daCo.get(khoa))) {
                            continue;
                        }
                        // A hash match is stored so later runs skip hashing this file.
                        if (d.md5.equals(md5File(day))) {
                            daCo.put(khoa, d.md5);
                            continue;
                        }
                    }
                    canTai.add(d);
                    // byteCan is the total over all files to fetch and is the denominator for
                    // overall progress.
                    byteCan += d.size;
                } catch (IOException e) {
                    Log.w(TAG, "Bo dong '" + d.duongDan + "': " + e.getMessage());
                }
            }

            int ct = 0;
            long byteDuoc = 0; // bytes of the files finished so far
            for (Dong d : canTai) {
                try {
                    File day = PreloadActivity.fileTrongGoc(gocGame, d.duongDan);
                    final long byteDuocTruoc = byteDuoc;
                    // These copies are needed because the lambda needs effectively final values.
                    // With files of 100 and 300 bytes, 50 bytes into the second reports 150 of
                    // 400.
                    final long byteCanTruoc = byteCan;
                    // Report progress over all files rather than the current one.
                    TienDo con = td == null ? null
                            : (nhan, done, total) -> td.bao(nhan, byteDuocTruoc + done, byteCanTruoc);
                    // The source URL is the base folder, then THU_MUC_FILE, then the md5. The
                    // target is replaced only after taiVe verifies it.
                    taiVe(goc + THU_MUC_FILE + d.md5, day, d.md5, d.size,
                            "Cập nhật " + d.duongDan, con);
                    // Counted only on success, so a failed file leaves overall progress short of
                    // the total.
                    byteDuoc += d.size;
                    daCo.put(d.duongDan.toLowerCase(java.util.Locale.ROOT), d.md5);
                    ct++;
                    Log.i(TAG, "Da cap nhat " + d.duongDan + " (" + d.size + " B)");
                } catch (IOException e) {
                    Log.w(TAG, "Tai '" + d.duongDan + "' loi: " + e.getMessage());
                }
            }
            // The record is written even after failures. Failed paths keep whatever entry they
            // had, so they are retried next run.
            ghiGhiNho(new File(gocGame, GHI_NHO), daCo);
            return ct;
        }
        // -1 means no folder had a readable list, which differs from 0 (nothing needed updating).
        return -1;
    }

    /** Deletes the local record so every file is checked again. */
    static void xoaGhiNho(File gocGame) {
        //noinspection ResultOfMethodCallIgnored
        new File(gocGame, GHI_NHO).delete();
    }

    /** Parses "md5 TAB size TAB path" lines; comments, blank and malformed lines are skipped. */
    static List<Dong> docDanhSach(String noiDung) {
        List<Dong> ds = new ArrayList<>();
        for (String dong : noiDung.split("\n")) {
            // Stripping CR lets lists with CRLF line endings parse.
            dong = dong.replace("\r", "");
            if (dong.isEmpty() || dong.startsWith("#")) {
                continue;
            }
            // A limit of 3 keeps any further tabs inside the path.
            String[] c = dong.split("\t", 3);
            // Uppercase digests are rejected along with wrong field counts.
            if (c.length != 3 || !c[0].matches("[0-9a-f]{32}")) {
                continue;
            }
            Dong d = new Dong();
            d.md5 = c[0];
            try {
                d.size = Long.parseLong(c[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            d.duongDan = c[2].replace('\\', '/').trim();
            ds.add(d);
        }
        return ds;
    }

    /** Reads the record as a map from path to md5. */
    private static Map<String, String> docGhiNho(File f) {
        Map<String, String> map = new HashMap<>();
        if (!f.isFile()) {
            return map;
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = docHet(in, GIOI_HAN_DANH_SACH);
            for (String dong : new String(b, StandardCharsets.UTF_8).split("\n")) {
                // Each line is md5 TAB path and is stored as path to md5. Lines without a tab are
                // ignored.
                String[] c = dong.split("\t", 2);
                if (c.length == 2) {
                    map.put(c[1].trim(), c[0].trim());
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Doc ghi nho loi: " + e);
        }
        return map;
    }

    /** Writes the record to a temporary file, then replaces the old one. */
    private static void ghiGhiNho(File f, Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Writes the same md5 TAB path format that docGhiNho reads.
            sb.append(e.getValue()).append('\t').append(e.getKey()).append('\n');
        }
        // The full text goes to a temp file first. If that write fails, the old record is left
        // intact.
        File tam = new File(f.getAbsolutePath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tam)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Ghi ghi nho loi: " + e);
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
        tam.renameTo(f);
    }

    /**
     * Package-level entry points that forward unchanged to the private helpers.
     */
    static byte[] taiNhoCong(String url, int gioiHan) throws IOException {
        return taiNho(url, gioiHan);
    }

    static void taiVeCong(String url, File day, String md5, long size, String nhan,
            TienDo td) throws IOException {
        taiVe(url, day, md5, size, nhan, td);
    }

    /** Opens an uncached connection; the read timeout is three times the connect timeout. */
    private static HttpURLConnection mo(String url, int gio) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(gio);
        // For example, 6,000 ms to connect allows 18,000 ms between reads.
        c.setReadTimeout(gio * 3);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        // Asks for an unencoded body, so the bytes counted and hashed are the file itself.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("User-Agent", "MuMain-Android-Preload/1.0");
        return c;
    }

    /** Downloads a small file into memory; null if the server does not answer 200. */
    private static byte[] taiNho(String url, int gioiHan) throws IOException {
        // 6 s to connect and 18 s to read. Network errors still throw.
        HttpURLConnection c = mo(url, 6_000);
        try {
            c.setRequestProperty("Cache-Control", "no-cache");
            int ma = c.getResponseCode();
            // A non-200 status gives null rather than an exception, and callers move on.
            if (ma != 200) {
                Log.i(TAG, "HTTP " + ma + " " + url);
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return docHet(in, gioiHan);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Downloads to a .tmp file, checks the md5 and only then replaces the target. */
    private static void taiVe(String url, File day, String md5, long size,
            String nhan, TienDo td) throws IOException {
        // Creates missing parent folders of the target.
        File parent = day.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Không tạo được thư mục " + parent);
        }
        File tam = new File(day.getAbsolutePath() + ".tmp");
        // Longer timeouts than list fetches: 15 s to connect and 45 s to read.
        HttpURLConnection c = mo(url, 15_000);
        MessageDigest digest = md5Moi();
        long daDoc = 0;
        // Starting at 0 means the first chunk is reported at once.
        long lanBao = 0;
        try {
            int ma = c.getResponseCode();
            if (ma != 200) {
                throw new IOException("HTTP " + ma + " " + url);
            }
            if (size <= 0) {
                // With no size given, Content-Length is used, which may be -1 when the server
                // omits it.
                size = c.getContentLengthLong();
            }
            try (InputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(tam), 64 * 1024)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    daDoc += n;
                    long bayGio = System.currentTimeMillis();
                    // Report at most every 150 ms.
                    if (td != null && bayGio - lanBao > 150) {
                        td.bao(nhan, daDoc, size);
                        lanBao = bayGio;
                    }
                }
            }
            // A final report after the loop makes the last callback show the full byte count.
            if (td != null) {
                td.bao(nhan, daDoc, size);
            }
        } finally {
            c.disconnect();
        }
        String thucTe = hex(digest.digest());
        // On a mismatch only the temp file is removed, and the existing target is left as it was.
        if (!thucTe.equals(md5)) {
            //noinspection ResultOfMethodCallIgnored
            tam.delete();
            throw new IOException("Sai md5 " + day.getName() + " (" + thucTe + " != " + md5 + ")");
        }
        // The old target is deleted first because File.renameTo does not promise to replace an
        // existing file.
        if (day.exists() && !day.delete()) {
            //noinspection ResultOfMethodCallIgnored
            tam.delete();
            throw new IOException("Không xoá được " + day);
        }
        if (!tam.renameTo(day)) {
            throw new IOException("Không đổi tên được " + tam);
        }
    }

    /** Reads the whole stream, failing once it grows past the limit. */
    private static byte[] docHet(InputStream in, int gioiHan) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // Checked after each write, so exactly the limit is allowed and the first chunk past
            // it throws.
            if (out.size() > gioiHan) {
                throw new IOException("File quá lớn");
            }
        }
        return out.toByteArray();
    }

    /** MD5 of a file as lowercase hex. */
    static String md5File(File f) throws IOException {
        MessageDigest digest = md5Moi();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest md5Moi() throws IOException {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            // Wrapped as IOException so callers handle a single exception type.
            throw new IOException("Không có MD5: " + e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking to 0..255 gives two digits per byte; for example, byte -1 becomes "ff".
            sb.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xff));
        }
        return sb.toString();
    }
}
