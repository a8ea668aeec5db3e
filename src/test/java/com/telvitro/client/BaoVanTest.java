/*
 * Checks BaoVan.gomBaoCao under Robolectric with fake exit records. A native crash file plus a
 * crash exit gives one report whose header carries the app and hot library versions, the exit
 * reason and the crash text; the file is deleted, the report saved, and the next call returns
 * null. A normal exit alone reports nothing, while a crash file in internal storage is still
 * reported without an exit line.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BaoVanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds one exit record with the given reason to the shadow ActivityManager, the source
     * gomBaoCao reads exit reasons from.
     */
    private void thoat(int lyDo) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(lyDo).setTimestamp(1000).build());
    }

    private static void ghi(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void vanDuocBaoMotLan() throws Exception {
        File vanNgoai = new File(app.getExternalFilesDir(null), BaoVan.FILE_NATIVE);
        ghi(vanNgoai, "SIGSEGV in libgame.so\n");
        // The surrounding space and newline check that the version appears trimmed, as "nong
        // 3.1.4", in the header.
        ghi(new File(app.getFilesDir(), LibNong.FILE_BAN), " 3.1.4\n");
        thoat(ApplicationExitInfo.REASON_CRASH);

        String bc = BaoVan.gomBaoCao(app);
        assertTrue(bc, bc.startsWith("MU-LOI 1.27 (42) nong 3.1.4\n"));
        assertTrue(bc, bc.contains("thoat=VAN_JAVA"));
        assertTrue(bc, bc.contains("SIGSEGV in libgame.so"));
        assertFalse(vanNgoai.exists());
        assertEquals(bc, new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), BaoVan.FILE_BAO_CAO).toPath()), StandardCharsets.UTF_8));
        // A second call finds nothing new, so each crash is reported only once.
        assertNull(BaoVan.gomBaoCao(app));
    }

    @Test
    public void thoatBinhThuongKhongBaoVaVanTrongBoNhoTrong() throws Exception {
        thoat(ApplicationExitInfo.REASON_EXIT_SELF);
        assertNull(BaoVan.gomBaoCao(app));

        ghi(new File(app.getFilesDir(), BaoVan.FILE_NATIVE), "abort\n");
        String bc = BaoVan.gomBaoCao(app);
        // Without a version file the header has no "nong" part, and REASON_EXIT_SELF adds no
        // "thoat=" line.
        assertTrue(bc, bc.startsWith("MU-LOI 1.27 (42)\n"));
        assertTrue(bc, bc.contains("abort") && !bc.contains("thoat="));
    }
}
