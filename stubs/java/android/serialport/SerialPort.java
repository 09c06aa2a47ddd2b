package android.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the serial port library of the printer's device (native code there). It opens the
 * device file for reading and writing; on a plain file, writing and reading start at its end, so
 * bytes added after what was written read back as the printer's reply. Baud rate and flags are not used.
 */
public final class SerialPort {
    private final RandomAccessFile device;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        // No permission check is made here, unlike the serial port library, which throws
        // SecurityException when it cannot read and write the device.
        this.device = new RandomAccessFile(device, "rw");
        if (device.isFile()) this.device.seek(this.device.length());
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return device.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return device.read(buffer, offset, length);
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                device.write(b);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                device.write(buffer, offset, length);
            }
        };
    }

    public void close() {
        try {
            device.close();
        } catch (IOException ignored) {
        }
    }
}
