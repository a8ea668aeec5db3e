/*
 * Runs the startup checks and shows their progress. onCreate builds a plain view tree, picks the
 * data URLs (intent extra or BuildConfig) and the game folder, then starts one background run.
 * That run collects the last crash report, reads the newer-APK description and either offers it in
 * a dialog or syncs the game files through CapNhat. Accepting the offer downloads the APK and
 * commits it to a PackageInstaller session, whose answer comes back to this same activity through
 * onNewIntent. Every view change from a background thread is posted with runOnUiThread.
 */
package com.telvitro.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start: shows the preload screen and, off the main thread, reports the last crash,
 * offers a newer APK and brings the game files up to date.
 */
public class PreloadActivity extends Activity {

    private static final String TAG = "MuPreload";

    /** Comma-separated data URLs that replace BuildConfig.DATA_ZIP_URLS for this run. */
    static final String EXTRA_URLS = "urls";

    /** Action of the intent through which the installer session answers. */
    static final String HANH_DONG_CAI = "com.telvitro.client.CAI_APK";

    /**
     * These views are package-private because the tests and ChayThu read their text, progress and
     * enabled state directly.
     */
    TextView trangThai;
    ProgressBar thanh;
    Button kiemTraLai;

    /** Lasting messages: the crash report, a failed update. */
    TextView thongBao;

    /** The background run going now, or the last one. */
    volatile Thread luong;

    /**
     * The list CapNhat.thuMucGoc builds from the comma-split URLs. CapNhatTest shows the sync
     * falls back to a later entry when an earlier one has no file list.
     */
    private List<String> thuMucGoc;
    /**
     * Downloaded game files go here. getExternalFilesDir returns null when external storage is
     * unavailable, so the internal files dir is used instead.
     */
    private File gocGame;

    /** Shows a download's label, its percent or bytes, and the bar (indeterminate while the total is unknown). */
    private final CapNhat.TienDo td = (nhan, done, total) -> runOnUiThread(() -> {
        thanh.setIndeterminate(total <= 0);
        if (total > 0) {
            thanh.setProgress((int) (done * 100 / total));
        }
        // done * 100 is computed in long. For example, done 512000 and total 1024000 show "label
        // 50%" and a bar at 50. When total is 0 or negative, 4096 done bytes show "label 4 KB"
        // with an indeterminate bar.
        trangThai.setText(nhan + (total > 0 ? " " + done * 100 / total + "%" : " " + done / 1024 + " KB"));
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trangThai = new TextView(this);
        thanh = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        kiemTraLai = new Button(this);
        kiemTraLai.setText("Kiểm tra lại");
        // CapNhat.xoaGhiNho runs on the game folder before syncing. In the retry test, a file
        // edited on disk since the last run is then downloaded again.
        kiemTraLai.setOnClickListener(v -> chay(() -> {
            CapNhat.xoaGhiNho(gocGame);
            dongBo();
        }));
        thongBao = new TextView(this);
        LinearLayout khung = new LinearLayout(this);
        khung.setOrientation(LinearLayout.VERTICAL);
        khung.setPadding(32, 32, 32, 32);
        khung.addView(trangThai);
        khung.addView(thanh);
        khung.addView(kiemTraLai);
        khung.addView(thongBao);
        ScrollView cuon = new ScrollView(this);
        cuon.addView(khung);
        setContentView(cuon);

        // A non-null extra replaces the build's list for this run only. Either way the string is
        // split on commas.
        String urls = getIntent().getStringExtra(EXTRA_URLS);
        thuMucGoc = CapNhat.thuMucGoc((urls != null ? urls : BuildConfig.DATA_ZIP_URLS).split(","));
        gocGame = getExternalFilesDir(null);
        if (gocGame == null) {
            gocGame = getFilesDir();
        }
        trangThai.setText("Đang kiểm tra...");
        // The crash report comes before the APK check, and both run off the main thread because
        // they touch disk and network.
        chay(() -> {
            String bc = BaoVan.gomBaoCao(getApplicationContext());
            if (bc != null) {
                them("Lần trước trò chơi bị lỗi:\n" + bc);
            }
            kiemTraApk();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the installer's reply that asks for user action is handled. A reply without a
        // status counts as STATUS_FAILURE and is ignored, and so are all other statuses.
        if (HANH_DONG_CAI.equals(intent.getAction())
                && intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent cai = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (cai != null) {
                startActivity(cai);
            }
        }
    }

    /** Runs the step on a background thread; "Kiểm tra lại" waits until it ends. */
    private void chay(Runnable buoc) {
        // The button is disabled before the thread starts and re-enabled only from the UI thread
        // after the step returns. This prevents two runs from overlapping through repeated clicks.
        kiemTraLai.setEnabled(false);
        luong = new Thread(() -> {
            buoc.run();
            runOnUiThread(() -> kiemTraLai.setEnabled(true));
        }, TAG);
        luong.start();
    }

    private void them(String s) {
        runOnUiThread(() -> thongBao.append(s + "\n"));
    }

    /** Offers the APK that apk-moi.txt names when it is newer than this one, else syncs the files. */
    private void kiemTraApk() {
        CapNhat.ApkMoi m = CapNhat.docApkMoi(thuMucGoc);
        // A null result or a versionCode that is not greater goes straight to the sync. With this
        // build's code 42, as the tests assume, 43 shows the offer and 42 syncs without a dialog.
        if (m == null || m.versionCode <= BuildConfig.VERSION_CODE) {
            dongBo();
            return;
        }
        // The dialog must be built on the UI thread, while this method runs on the background
        // thread.
        runOnUiThread(() -> moiCapNhat(m));
    }

    /** The offer; a mandatory update has no way past it. */
    private void moiCapNhat(CapNhat.ApkMoi m) {
        // setCancelable(false) blocks dismissal by back or outside touch. A mandatory offer has
        // only the positive button, so its only way out is to start the update.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Có bản mới " + m.versionName)
                .setMessage(m.ghiChu)
                .setCancelable(false)
                .setPositiveButton("Cập nhật", (d, w) -> chay(() -> taiVaCai(m)));
        if (!m.batBuoc) {
            // Declining continues with the file sync for the APK already installed.
            b.setNegativeButton("Để sau", (d, w) -> chay(this::dongBo));
        }
        b.show();
    }

    private void taiVaCai(CapNhat.ApkMoi m) {
        try {
            // Any IOException from download or check lands below. The tests show a wrong md5
            // reported as "Sai md5", a mandatory offer shown again, and an optional one falling
            // back to the sync.
            File apk = CapNhat.taiApk(m, new File(getCacheDir(), "apk"), td);
            runOnUiThread(() -> trangThai.setText("Đang cài bản " + m.versionName));
            caiApk(apk);
        } catch (IOException e) {
            them("Cập nhật lỗi: " + e.getMessage());
            if (m.batBuoc) {
                runOnUiThread(() -> moiCapNhat(m));
            } else {
                dongBo();
            }
        }
    }

    /** Writes the APK into an installer session; the installer answers through onNewIntent. */
    private void caiApk(File apk) throws IOException {
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        // A full-install session is created, then filled from the downloaded file and committed.
        int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = s.openWrite(apk.getName(), 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                s.fsync(out);
            }
            // SINGLE_TOP delivers the installer's reply to the running instance through
            // onNewIntent. Using the session id as request code keeps each session's PendingIntent
            // separate, and FLAG_MUTABLE lets the installer add its status extras.
            Intent i = new Intent(this, PreloadActivity.class).setAction(HANH_DONG_CAI)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            s.commit(PendingIntent.getActivity(this, id, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    private void dongBo() {
        int n = CapNhat.dongBoFile(thuMucGoc, gocGame, td);
        // A negative count means no base folder gave a readable file list. The tests show -1 when
        // every base URL answers 404.
        runOnUiThread(() -> trangThai.setText(n < 0 ? "Không đọc được danh sách file"
                : "Đã cập nhật " + n + " file"));
    }

    /** The file at a list's relative path inside the game folder; a path that leaves it is refused. */
    static File fileTrongGoc(File goc, String duongDan) throws IOException {
        // The canonical form resolves ".." and symbolic links. Appending the separator rejects the
        // root itself and any sibling folder whose name only starts with the root's name. Absolute
        // paths are refused outright, and "../ngoai.txt" resolves above the root and is thrown
        // out.
        File f = new File(goc, duongDan).getCanonicalFile();
        if (new File(duongDan).isAbsolute()
                || !f.getPath().startsWith(goc.getCanonicalPath() + File.separator)) {
            throw new IOException("Ra ngoài thư mục game");
        }
        return f;
    }
}
