/*
 * Serves a folder over HTTP on a random loopback port with the JDK's HttpServer, for the update
 * tests. Each request maps its path, without the query, onto the folder. file() builds the layout
 * the sync reads: the content is stored under CapNhat.THU_MUC_FILE plus its md5, and one
 * tab-separated entry is appended to the CapNhat.DANH_SACH list, so repeated calls build one list.
 */
package com.telvitro.client;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

/** Test update server: the JDK's HTTP server on 127.0.0.1 serving a folder, 404 for what it lacks. */
final class MayChuThu implements AutoCloseable {

    private final File thuMuc;
    private final HttpServer sv;

    MayChuThu(File thuMuc) throws IOException {
        this.thuMuc = thuMuc;
        // Port 0 lets the system choose a free port, which url() reads back from the server
        // address.
        sv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sv.createContext("/", ex -> {
            // getPath excludes the query, so "?v=1" does not affect which file is served.
            File f = new File(thuMuc, ex.getRequestURI().getPath());
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            // A length of -1 sends a 404 with no body. For a 200 the exact byte count is declared
            // before writing.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(b);
                }
            }
            ex.close();
        });
        sv.start();
    }

    /** A data URL in the served folder's sub-folder {@code thu} ("" for the root). */
    String url(String thu) {
        // With thu "khong-co/" the request path is /khong-co/data.zip. That folder usually holds
        // no list, which is how the tests produce a 404 base.
        return "http://127.0.0.1:" + sv.getAddress().getPort() + "/" + thu + "data.zip?v=1";
    }

    static String md5(byte[] b) throws Exception {
        // BigInteger drops leading zero digits, and %032x pads the hex back to the full 32
        // characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    void ghi(String duongDan, byte[] b) throws IOException {
        File f = new File(thuMuc, duongDan);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** Lists {@code noiDung} as the file at {@code duongDan} under the md5 {@code md5}, and serves it. */
    void file(String duongDan, String md5, byte[] noiDung) throws IOException {
        // The md5 given here is used as-is, so a caller can list content under a hash that does
        // not match it.
        ghi(CapNhat.THU_MUC_FILE + md5, noiDung);
        File ds = new File(thuMuc, CapNhat.DANH_SACH);
        ds.getParentFile().mkdirs();
        // Each entry is md5, TAB, byte size, TAB, path. For example, "alpha" at "a.txt" adds its
        // md5, then 5, then a.txt. APPEND keeps the earlier entries.
        Files.write(ds.toPath(), (md5 + "\t" + noiDung.length + "\t" + duongDan + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    void file(String duongDan, byte[] noiDung) throws Exception {
        file(duongDan, md5(noiDung), noiDung);
    }

    @Override
    public void close() {
        sv.stop(0);
    }
}
