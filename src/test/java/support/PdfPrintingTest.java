/*
 * Tests printFromPdfUrl on the plug-in's default channel and on its epson channel. A loopback
 * ServerSocket plays the printer: the plug-in connects to it through Host, and the test reads the
 * raw bytes the plug-in writes. A one-page PDF drawn with PDFBox is printed at 80 dots wide, and
 * assertBarJob checks the exact raster and trailer that result. Further tests check the error code
 * each channel answers for no connection, a missing file, a file that is not a PDF, and jobs
 * queued behind a reset connection.
 */
package support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Host.args;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import testsupport.Host;

/** printFromPdfUrl on both channels: a page 200 x 100 points with a black bar over its left half, rows 40 to 60. */
@RunWith(RobolectricTestRunner.class)
public class PdfPrintingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host();

    /**
     * PDF coordinates start at the bottom left, so the rectangle at y 40 to 60 of a 100-point page
     * covers rows 40 to 60 from the top as well, and x 0 to 100 is the left half.
     */
    private File barPdf() throws Exception {
        File file = folder.newFile("bar.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 40, 100, 20);
                content.fill();
            }
            document.save(file);
        }
        return file;
    }

    /** One 80-dot raster of 40 rows: the bar is dots 0-39 of rows 16-23; then ESC d 3 and GS V 0. */
    private static void assertBarJob(byte[] job) {
        // 8 header bytes, 10 bytes for each of 40 rows, 3 bytes of ESC d 3 and 3 of GS V 0: 414
        // bytes in all.
        assertEquals(8 + 10 * 40 + 3 + 3, job.length);
        // Bytes 4 and 5 give the row width in bytes, little-endian (10 bytes, 80 dots); bytes 6
        // and 7 give the row count (40).
        assertArrayEquals(new byte[]{29, 118, 48, 0, 10, 0, 40, 0}, Arrays.copyOf(job, 8));
        for (int row = 0; row < 40; row++) {
            byte[] dots = Arrays.copyOfRange(job, 8 + row * 10, 18 + row * 10);
            // Scaling 200 points to 80 dots is a factor of 0.4, so the page becomes 40 rows and
            // the bar's rows 40 to 60 become rows 16 to 24; row 24 is where the bar ends, leaving
            // rows 16 to 23 filled.
            boolean bar = row >= 16 && row <= 23;
            // Dots 0 to 39 fill the first 5 bytes; -1 is 0xFF as a signed byte, meaning all eight
            // dots are black.
            assertArrayEquals(bar ? new byte[]{-1, -1, -1, -1, -1, 0, 0, 0, 0, 0} : new byte[10], dots);
        }
        assertArrayEquals(new byte[]{27, 100, 3, 29, 86, 0}, Arrays.copyOfRange(job, job.length - 6, job.length));
    }

    @Test
    public void printsOnTheEscPosChannel() throws Exception {
        String path = barPdf().getPath();
        // Port 0 lets the system pick a free port; the backlog of 1 lets the plug-in's connect
        // complete before accept is called.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            host.call("connect", args("target", target));
            try (Socket socket = printer.accept()) {
                Host.Answer printed = host.call("printFromPdfUrl", args("target", target, "url", "file://" + path, "width", 80));
                assertEquals(0, ((Map<?, ?>) printed.value).get("code"));
                assertBarJob(Host.read(socket, 8 + 400 + 6));
                // No target and a bare path: the job still reaches the same accepted socket, so
                // the connected printer is used and a path is accepted as a URL.
                host.call("printFromPdfUrl", args("url", path, "width", 80));
                assertBarJob(Host.read(socket, 8 + 400 + 6));
            }
        }
    }

    @Test
    public void printsOnTheEpsonChannel() throws Exception {
        String path = barPdf().getPath();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.call("flutter_esc_pos_printer/epson", "connect", args("target", "TCP:127.0.0.1:" + printer.getLocalPort()));
            try (Socket socket = printer.accept()) {
                Host.Answer printed = host.call("flutter_esc_pos_printer/epson", "printFromPdfUrl", args("url", path, "width", 80));
                // On this channel success sets no error code.
                assertEquals(null, printed.code);
                assertBarJob(Host.read(socket, 8 + 400 + 6));
            }
        }
    }

    @Test
    public void answersItsErrors() throws Exception {
        File notPdf = folder.newFile("note.pdf");
        Files.writeString(notPdf.toPath(), "not a pdf");
        // Before any connect, the default channel answers NOT_CONNECTED and the epson channel
        // answers CONNECTION_STALE.
        assertEquals("NOT_CONNECTED", host.call("printFromPdfUrl", args("url", notPdf.getPath())).code);
        assertEquals("CONNECTION_STALE", host.call("flutter_esc_pos_printer/epson", "printFromPdfUrl", args("url", notPdf.getPath())).code);
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(printer.getLocalPort());
            host.call("connect", args("target", "TCP:127.0.0.1:" + port));
            host.call("flutter_esc_pos_printer/epson", "connect", args("target", "TCP:127.0.0.1:" + port));
            for (String channel : new String[]{"flutter_esc_pos_printer", "flutter_esc_pos_printer/epson"}) {
                // Once connected, both channels tell a missing file (FILE_NOT_FOUND) apart from a
                // file that fails to print as a PDF (PRINT_ERROR).
                assertEquals("FILE_NOT_FOUND", host.call(channel, "printFromPdfUrl", args("url", "file:///no/such.pdf")).code);
                assertEquals("PRINT_ERROR", host.call(channel, "printFromPdfUrl", args("url", notPdf.getPath())).code);
            }
        }
    }

    @Test
    public void aJobQueuedBehindALostConnectionFails() throws Exception {
        String path = barPdf().getPath();
        // Backlog 2, because both channels connect to the same port.
        try (ServerSocket printer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            host.call("connect", args("target", target));
            host.call("flutter_esc_pos_printer/epson", "connect", args("target", target));
            Socket peer = printer.accept();
            // Linger 0 makes close send a reset, so the plug-in's side of the connection is broken
            // rather than shut down cleanly; the sleep gives the reset time to arrive.
            peer.setSoLinger(true, 0);
            peer.close();
            Thread.sleep(200);
            // With the only worker held, the four calls below all queue and run in order once the
            // latch is released.
            CountDownLatch worker = host.holdWorker();
            // A 100,000-byte write onto the reset connection goes first, so the jobs after it run
            // against a socket already found closed.
            host.start("flutter_esc_pos_printer", "sendData", args("target", target, "data", new byte[100_000]));
            Host.Answer escPos = host.start("flutter_esc_pos_printer", "printFromPdfUrl", args("target", target, "url", path));
            // The epson disconnect is queued before its print, yet the assertion below expects
            // SOCKET_CLOSED from that print, not CONNECTION_STALE.
            host.start("flutter_esc_pos_printer/epson", "disconnect", null);
            Host.Answer epson = host.start("flutter_esc_pos_printer/epson", "printFromPdfUrl", args("url", path));
            worker.countDown();
            // Host.await also runs the main looper, so answers posted there can arrive.
            Host.await(() -> escPos.done && epson.done);
            assertEquals("SOCKET_CLOSED", escPos.code);
            assertEquals("SOCKET_CLOSED", epson.code);
        }
    }
}
