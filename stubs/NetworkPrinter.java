import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer: listens on a loopback port and appends every byte it
 * receives to a file. Run: java stubs/NetworkPrinter.java PORT FILE
 */
public final class NetworkPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
             OutputStream file = new FileOutputStream(args[1], true)) {
            System.out.println("network printer on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        file.write(buffer, 0, n);
                        file.flush();
                    }
                }
            }
        }
    }
}
