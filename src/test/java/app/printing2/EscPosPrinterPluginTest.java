package app.printing2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.Host.args;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterPluginTest {

    @Test
    public void connectsOverTcpAndSendsData() throws Exception {
        Host host = new Host();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            Host.Answer connected = host.call("connect", args("target", target));
            assertNull(connected.code);
            try (Socket socket = printer.accept()) {
                Host.Answer sent = host.call("sendData", args("target", target, "data", new byte[]{27, 64, 'h', 'i', 10}));
                assertEquals(0, ((Map<?, ?>) sent.value).get("code"));
                assertArrayEquals(new byte[]{27, 64, 'h', 'i', 10}, Host.read(socket, 5));
            }
        }
    }
}
