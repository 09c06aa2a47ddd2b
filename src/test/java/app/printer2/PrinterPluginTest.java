/*
 * Exercises the plugin's "flutter_esc_pos_printer/epson" channel through Host. A job is built from
 * add* calls into a command buffer and sent to a loopback server socket acting as a TCP printer,
 * and the bytes it receives are compared exactly. The tests also cover the buffer restarting after
 * each send, clearing, image scaling with transparency, a send queued behind a disconnect, the
 * fixed answers of the status and settings calls, and the error codes and messages.
 */
package app.printer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.args;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    private static final String EPSON = "flutter_esc_pos_printer/epson";

    private final Host host = new Host();

    private Host.Answer call(String method, Map<String, Object> arguments) {
        return host.call(EPSON, method, arguments);
    }

    /**
     * One black pixel at (0, 0) on white, so its raster has only the top-left bit set.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        return png(bitmap);
    }

    /**
     * PNG at quality 100 is lossless, so the decoded pixels match the bitmap exactly.
     */
    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void sendsTheBuiltJobInOneWrite() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertNull(call("connect", args("target", "TCP:127.0.0.1:" + printer.getLocalPort())).code);
            try (Socket socket = printer.accept()) {
                call("beginTransaction", null);
                call("addTextAlign", args("align", 1));
                call("addTextSize", args("width", 2, "height", 3));
                call("addTextStyle", args("bold", true, "underline", false, "reverse", true));
                call("addTextFont", args("font", 1));
                call("addText", args("text", "Hi"));
                call("addFeedLine", args("lines", 2));
                call("addFeedUnit", args("units", 30));
                call("addBarcode", args("data", "123", "type", 8, "width", 3, "height", 50));
                call("addSymbol", args("data", "QR", "level", 1));
                call("addPulse", args("pin", 1, "time", 600));
                call("addSound", args("repeat", 2, "cycle", 500));
                call("addCommand", args("data", new byte[]{29, 86, 1}));
                call("addImage", args("data", png(9, 1)));
                call("endTransaction", null);
                assertNull(call("sendData", null).code);
                // ESC @ starts the buffer, and text size width 2, height 3 becomes GS ! 0x12, that
                // is ((2 - 1) << 4) | (3 - 1). Pulse time 600 goes out as 255, 255 and sound cycle
                // 500 as 5. The 9 by 1 image becomes GS v 0 with 2 bytes per row and 0x80 for its
                // one black pixel.
                byte[] expected = {27, 64, 27, 97, 1, 29, 33, 0x12, 27, 69, 1, 27, 45, 0, 29, 66, 1, 27, 77, 1, 'H', 'i',
                        27, 100, 2, 27, 74, 30, 29, 72, 0, 29, 102, 0, 29, 119, 3, 29, 104, 50, 29, 107, 73, 3, '1', '2', '3',
                        29, 40, 107, 5, 0, 49, 80, 48, 'Q', 'R', 27, 112, 1, (byte) 255, (byte) 255, 27, 66, 2, 5,
                        29, 86, 1, 29, 118, 48, 0, 2, 0, 1, 0, (byte) 0x80, 0};
                assertArrayEquals(expected, Host.read(socket, expected.length));

                // The buffer starts again from ESC @.
                call("addText", args("text", "A"));
                call("sendData", null);
                // After a send, the buffer starts again with ESC @ in front.
                assertArrayEquals(new byte[]{27, 64, 'A'}, Host.read(socket, 3));
                // A cleared buffer sends only what comes after.
                call("addText", args("text", "Z"));
                call("clearCommandBuffer", null);
                call("addText", args("text", "Y"));
                call("sendData", null);
                // Clearing removes the leading ESC @ as well.
                assertArrayEquals(new byte[]{'Y'}, Host.read(socket, 1));

                // A transparent background stays blank; a width scales the image to it.
                Bitmap half = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                int[] black = new int[8 * 16];
                Arrays.fill(black, Color.BLACK);
                half.setPixels(black, 0, 8, 0, 0, 8, 16);
                call("addImage", args("data", png(half), "width", 8));
                call("sendData", null);
                byte[] raster = {27, 64, 29, 118, 48, 0, 1, 0, 8, 0, -16, -16, -16, -16, -16, -16, -16, -16};
                // The 16 by 16 image scaled to width 8 becomes 8 by 8, keeping its proportions: 1
                // byte per row and 8 rows of 0xF0, with the transparent right half blank.
                assertArrayEquals(raster, Host.read(socket, raster.length));

                // A sendData queued behind a disconnect fails instead of reporting the job sent.
                CountDownLatch worker = host.holdWorker();
                Host.Answer disconnect = host.start(EPSON, "disconnect", null);
                Host.Answer send = host.start(EPSON, "sendData", null);
                worker.countDown();
                Host.await(() -> send.done);
                assertNull(disconnect.code);
                assertEquals("SOCKET_CLOSED", send.code);
                // The server end reads end of stream, so the plugin closed its socket.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void answersTheStatusAndSettingsCalls() throws Exception {
        Map<?, ?> status = (Map<?, ?>) call("getStatus", null).value;
        // With no connection, getStatus still answers, with connection 1 and online false.
        assertEquals(1, status.get("connection"));
        assertEquals(false, status.get("online"));
        // Printer information comes back as the text "{}", and settings as an empty map.
        assertEquals("{}", call("getPrinterInformation", null).value);
        assertEquals(Map.of(), call("getPrinterSettings", args("type", 1)).value);
        assertNull(call("setPrinterSettings", args("settings", Map.of())).value);
        assertEquals(0, call("getMaintenanceCounter", args("type", 1)).value);
        Host.Answer reset = call("resetMaintenanceCounter", args("type", 1));
        assertTrue(reset.done && reset.code == null);
        // cut is not a method of this channel.
        assertTrue(call("cut", null).notImplemented);
    }

    @Test
    public void answersItsErrors() throws Exception {
        assertEquals("INVALID_TARGET", call("connect", args("target", "BT:00:11")).code);
        assertEquals("CONNECTION_STALE", call("sendData", null).code);
        assertEquals("Image data is null", call("addImage", args()).message);
        assertEquals("Failed to decode image", call("addImage", args("data", new byte[]{1, 2, 3})).message);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // The port was closed just before, so the connect is refused.
        assertEquals("CONNECTION_ERROR", call("connect", args("target", "TCP:127.0.0.1:" + closed.getLocalPort())).code);

        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            call("connect", args("target", "TCP:127.0.0.1:" + printer.getLocalPort()));
            Socket peer = printer.accept();
            // Linger 0 makes close send a reset, and the sleep lets it arrive before the write.
            peer.setSoLinger(true, 0);
            peer.close();
            Thread.sleep(200);
            // A large command makes sure the write reaches the reset link.
            call("addCommand", args("data", new byte[100_000]));
            assertEquals("SOCKET_CLOSED", call("sendData", null).code);
            // The failed send dropped the connection, so the next send finds it stale.
            assertEquals("CONNECTION_STALE", call("sendData", null).code);
        }
    }
}
