/*
 * End-to-end tests of PreloadActivity under Robolectric against a MayChuThu server. They check the
 * startup sync into the external files dir, the crash report shown on screen, and a retry that
 * repairs an edited file. They also cover the optional APK offer from download through installer
 * session to confirmation intent, the mandatory offer that keeps its dialog after a wrong md5, and
 * an equal versionCode that skips the dialog. batDau starts the activity as the host would, and
 * cho waits until the chain of background runs settles.
 */
package com.telvitro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreloadActivityTest {

    @Rule
    public TemporaryFolder tam = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MayChuThu mc;
    private ActivityController<PreloadActivity> ctl;
    private PreloadActivity a;

    @Before
    public void setUp() throws Exception {
        mc = new MayChuThu(tam.newFolder("site"));
    }

    @After
    public void tearDown() {
        mc.close();
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts the activity as the host does, pointed at the test server, and waits for its run. */
    private void batDau() throws Exception {
        Intent i = new Intent(app, PreloadActivity.class).putExtra(PreloadActivity.EXTRA_URLS, mc.url(""));
        ctl = Robolectric.buildActivity(PreloadActivity.class, i).setup();
        a = ctl.get();
        cho();
    }

    /**
     * Draining the looper can start a new run, for example a posted dialog or the sync after a
     * failed optional update. So cho keeps joining until the thread in luong is the one it just
     * waited for.
     */
    private void cho() throws Exception {
        Thread t;
        do {
            t = a.luong;
            t.join();
            shadowOf(Looper.getMainLooper()).idle();
        } while (a.luong != t);
    }

    /**
     * Under Robolectric getExternalFilesDir is not null, so the activity's game root is this
     * folder.
     */
    private File game(String duongDan) {
        return new File(app.getExternalFilesDir(null), duongDan);
    }

    private void apkMoi(int versionCode, String batBuoc, String md5) throws Exception {
        mc.ghi("moi.apk", b("APK-BYTES"));
        // size=9 is the length of "APK-BYTES". The Java "\\n" writes a backslash and n into the
        // file, which the dialog shows as a real line break.
        mc.ghi(CapNhat.APK_MOI, b("versionCode=" + versionCode + "\nversionName=1.28\nurl=moi.apk\nmd5=" + md5
                + "\nsize=9\nbatBuoc=" + batBuoc + "\nghiChu=Sửa lỗi\\nNhanh hơn\n"));
    }

    private AlertDialog hopThoai() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none, so tests can assert that no dialog is open.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void khoiDongDongBoFileVaoThuMucGame() throws Exception {
        mc.file("a.txt", b("alpha"));
        mc.file("Data/b.bin", b("beta"));

        batDau();
        assertArrayEquals(b("alpha"), Files.readAllBytes(game("a.txt").toPath()));
        assertArrayEquals(b("beta"), Files.readAllBytes(game("Data/b.bin").toPath()));
        assertEquals("Đã cập nhật 2 file", a.trangThai.getText().toString());
        assertTrue(a.kiemTraLai.isEnabled());
    }

    @Test
    public void baoVanHienTrenManHinh() throws Exception {
        Files.write(game(BaoVan.FILE_NATIVE).toPath(), b("SIGABRT trong libgame.so"));

        batDau();
        assertTrue(a.thongBao.getText().toString().contains("SIGABRT trong libgame.so"));
        // The server has no file list here, so the sync reports it could not read the list, while
        // the crash text still appears.
        assertEquals("Không đọc được danh sách file", a.trangThai.getText().toString());
    }

    @Test
    public void kiemTraLaiThayFileBiSuaCungCo() throws Exception {
        mc.file("a.txt", b("alpha"));
        batDau();
        // The file is changed only after the first sync, so the retry must notice and download it
        // again.
        Files.write(game("a.txt").toPath(), b("alphx"));

        a.kiemTraLai.performClick();
        cho();
        assertArrayEquals(b("alpha"), Files.readAllBytes(game("a.txt").toPath()));
        assertEquals("Đã cập nhật 1 file", a.trangThai.getText().toString());
    }

    @Test
    public void apkMoiDuocTaiVaGiaoChoTrinhCai() throws Exception {
        // 43 is newer than this build's 42, and "0" makes the offer optional, so the negative
        // button must be visible.
        apkMoi(43, "0", MayChuThu.md5(b("APK-BYTES")));
        mc.file("a.txt", b("alpha"));

        batDau();
        AlertDialog d = hopThoai();
        assertTrue(shadowOf(d).getTitle().toString().contains("1.28"));
        assertEquals("Sửa lỗi\nNhanh hơn", shadowOf(d).getMessage().toString());
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The sync waits behind the open dialog, so no game file exists yet.
        assertFalse(game("a.txt").exists());

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cho();
        // The download is expected in cache/apk under a name carrying the new versionCode.
        File apk = new File(app.getCacheDir(), "apk/MuTSO-43.apk");
        assertArrayEquals(b("APK-BYTES"), Files.readAllBytes(apk.toPath()));
        // The first started activity must be the session's commit answer, sent back to
        // PreloadActivity with the install action.
        Intent traLoi = shadowOf(app).getNextStartedActivity();
        assertEquals(PreloadActivity.HANH_DONG_CAI, traLoi.getAction());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        Intent trinhCai = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Feeds the installer's reply back in with STATUS_PENDING_USER_ACTION and a confirmation
        // intent. The activity must start exactly that intent.
        ctl.newIntent(new Intent(traLoi)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, trinhCai));
        assertEquals(trinhCai.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void apkBatBuocSaiMd5BaoLoiVaKhongChoQua() throws Exception {
        // "1" makes the offer mandatory, and the md5 belongs to other bytes, so the check of
        // "APK-BYTES" fails.
        apkMoi(43, "1", MayChuThu.md5(b("KHAC")));
        mc.file("a.txt", b("alpha"));

        batDau();
        AlertDialog d = hopThoai();
        assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cho();
        assertTrue(a.thongBao.getText().toString().contains("Sai md5"));
        // A failed check must not create any installer session.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNotNull(hopThoai());
        // The mandatory offer is shown again and never reaches the sync, so the game file stays
        // missing.
        assertFalse(game("a.txt").exists());
    }

    @Test
    public void apkKhongMoiHonThiDongBoLuon() throws Exception {
        // 42 equals this build's versionCode, so no dialog opens and the sync runs at once.
        apkMoi(42, "0", MayChuThu.md5(b("APK-BYTES")));
        mc.file("a.txt", b("alpha"));

        batDau();
        assertNull(hopThoai());
        assertEquals("Đã cập nhật 1 file", a.trangThai.getText().toString());
    }
}
