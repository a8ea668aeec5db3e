/*
 * Drives PreloadActivity from the command line instead of the test suite. Each loop pass waits
 * briefly on the activity's current background thread, drains the main looper so posted view
 * updates run, and prints the screen only when it changed. A shown dialog's button is clicked once
 * if it matches -Dbam, otherwise the loop stops. The loop also ends when the run has finished and
 * no newer one started. Afterwards it prints the installer sessions and the files in the APK and
 * game folders.
 */
package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Not part of the test run: the host's part for the README's start command. Starts
 * PreloadActivity with "urls" from -Durls, prints the screen as it changes, presses the dialog
 * button named by -Dbam (none: stops at the dialog), and lists the game folder at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ChayThu {

    @Test
    public void chay() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreloadActivity.class)
                .putExtra(PreloadActivity.EXTRA_URLS, System.getProperty("urls"));
        PreloadActivity a = Robolectric.buildActivity(PreloadActivity.class, i).setup().get();
        String bam = System.getProperty("bam", "");
        String truoc = "";
        while (true) {
            Thread t = a.luong;
            // The 100 ms limit keeps the loop printing progress while a long download is still
            // running.
            t.join(100);
            boolean conChay = t.isAlive();
            // runOnUiThread work from the background thread only runs when the main looper is
            // drained here.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            boolean moHopThoai = d != null && d.isShowing();
            String man = "[" + a.trangThai.getText() + "] thanh "
                    + (a.thanh.isIndeterminate() ? "..." : a.thanh.getProgress() + "%")
                    + (a.thongBao.length() > 0 ? "\n" + a.thongBao.getText() : "");
            if (moHopThoai) {
                man += "\nHộp thoại: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " / nút:";
                // -3 to -1 are AlertDialog's BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE.
                // Only buttons that are present and visible are printed.
                for (int n = -3; n <= -1; n++) {
                    Button nut = d.getButton(n);
                    if (nut != null && nut.getVisibility() == Button.VISIBLE) {
                        man += " [" + nut.getText() + "]";
                    }
                }
            }
            // Printing only on change keeps the output to one line per new screen state.
            if (!man.equals(truoc)) {
                System.out.println(man);
                truoc = man;
            }
            if (moHopThoai) {
                // Only "Để sau" picks the negative button, and any other -Dbam value picks the
                // positive one. If that button's label differs, for example when bam is empty, the
                // loop stops at the dialog.
                Button nut = d.getButton(bam.equals("Để sau") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
                if (!bam.equals(String.valueOf(nut.getText()))) {
                    break;
                }
                System.out.println("Bấm [" + bam + "]");
                // Clearing bam means a dialog shown again, such as a mandatory offer after a
                // failed download, stops the loop instead of being clicked forever.
                bam = "";
                nut.performClick();
            } else if (!conChay && a.luong == t) {
                break;
            }
        }
        // Lists every session caiApk created and committed during the run.
        for (PackageInstaller.SessionInfo s : a.getPackageManager().getPackageInstaller().getAllSessions()) {
            System.out.println("Phiên cài đặt #" + s.getSessionId() + " đã giao cho trình cài");
        }
        lietKe(new File(a.getCacheDir(), "apk"));
        lietKe(a.getExternalFilesDir(null));
    }

    private static void lietKe(File goc) throws Exception {
        if (!goc.isDirectory()) {
            return;
        }
        System.out.println("Thư mục " + goc + ":");
        try (Stream<Path> ds = Files.walk(goc.toPath())) {
            ds.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + goc.toPath().relativize(p)
                    + " (" + p.toFile().length() + " B)"));
        }
    }
}
