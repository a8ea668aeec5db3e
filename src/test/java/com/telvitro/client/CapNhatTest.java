/*
 * Tests CapNhat's sync and download helpers against a MayChuThu server on loopback. Listed files
 * are fetched once, list entries that leave the game folder are skipped, content with a wrong md5
 * is never installed and leaves no .tmp file, and the sync uses the next base URL when one lacks a
 * list. The size limits of taiNhoCong are checked, and taiVeCong's output is verified by content.
 */
package com.telvitro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CapNhatTest {

    @Rule
    public TemporaryFolder tam = new TemporaryFolder();

    private MayChuThu mc;
    private File gocGame;
    private final List<long[]> baoCao = new ArrayList<>();
    /**
     * Records every (done, total) pair reported, so the tests can check the final progress and
     * whether any download happened.
     */
    private final CapNhat.TienDo td = (nhan, done, total) -> baoCao.add(new long[] {done, total});

    @Before
    public void setUp() throws Exception {
        mc = new MayChuThu(tam.newFolder("site"));
        gocGame = tam.newFolder("game");
    }

    @After
    public void tearDown() {
        mc.close();
    }

    private int dongBo(String... urls) {
        return CapNhat.dongBoFile(CapNhat.thuMucGoc(urls), gocGame, td);
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void dongBoTaiFileThieuMotLanVaKhongRaNgoaiGoc() throws Exception {
        mc.file("a.txt", b("alpha"));
        mc.file("Data/b.bin", b("beta-beta"));
        // These two entries point outside the game folder, so only the first two of the four
        // listed files may be installed.
        mc.file("../ngoai.txt", b("ngoai"));
        mc.file("/tuyet-doi.txt", b("tuyet doi"));

        assertEquals(2, dongBo(mc.url("")));
        assertArrayEquals(b("alpha"), Files.readAllBytes(new File(gocGame, "a.txt").toPath()));
        assertArrayEquals(b("beta-beta"), Files.readAllBytes(new File(gocGame, "Data/b.bin").toPath()));
        assertFalse(new File(gocGame.getParentFile(), "ngoai.txt").exists());
        assertFalse(new File(gocGame, "tuyet-doi.txt").exists());
        long[] cuoi = baoCao.get(baoCao.size() - 1);
        // 14 is 5 bytes of "alpha" plus 9 of "beta-beta". The total counts only the accepted
        // files.
        assertArrayEquals(new long[] {14, 14}, cuoi);

        baoCao.clear();
        // A second sync with nothing changed downloads nothing and reports no progress at all.
        assertEquals(0, dongBo(mc.url("")));
        assertTrue(baoCao.isEmpty());
    }

    @Test
    public void fileSaiMd5KhongDuocCai() throws Exception {
        // The listed md5 belongs to "alpha" while the served content is "alphx", so the check must
        // fail.
        mc.file("a.txt", MayChuThu.md5(b("alpha")), b("alphx"));

        assertEquals(0, dongBo(mc.url("")));
        assertFalse(new File(gocGame, "a.txt").exists());
        assertFalse(new File(gocGame, "a.txt.tmp").exists());
    }

    @Test
    public void dungDanhSachCuaThuMucGocKeTiep() throws Exception {
        mc.file("a.txt", b("alpha"));

        // The first base folder has no list and gets 404, so the second supplies it. When neither
        // has one the result is -1.
        assertEquals(1, dongBo(mc.url("khong-co/"), mc.url("")));
        assertTrue(new File(gocGame, "a.txt").isFile());
        assertEquals(-1, dongBo(mc.url("khong-co/"), mc.url("cung-khong/")));
    }

    @Test
    public void taiChoLopKhac() throws Exception {
        mc.ghi("x.bin", b("0123456789"));
        // The data URL ends in "data.zip?v=1", so swapping that suffix gives the plain file's URL
        // on the same server.
        String url = mc.url("").replace("data.zip?v=1", "x.bin");

        // A limit equal to the size (10 bytes) passes, and one byte less must throw.
        assertArrayEquals(b("0123456789"), CapNhat.taiNhoCong(url, 10));
        try {
            CapNhat.taiNhoCong(url, 9);
            fail("over the limit");
        } catch (IOException expected) {
        }

        // The folder "moi" does not exist yet, so the download must create the parent folder
        // itself.
        File day = new File(gocGame, "moi/x.bin");
        CapNhat.taiVeCong(url, day, MayChuThu.md5(b("0123456789")), 10, "x", td);
        assertArrayEquals(b("0123456789"), Files.readAllBytes(day.toPath()));
    }
}
