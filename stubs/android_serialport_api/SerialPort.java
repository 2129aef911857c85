/*
 * Stand-in for the serial port library, whose real form drives the device through native code.
 * It opens the device file (a tty, a pty made by socat, a FIFO) for reading and writing and hands
 * out its streams; the baud rate and flags are not applied.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

public class SerialPort {
    private final FileChannel channel;
    private final FileInputStream waiting;
    private final FileOutputStream out;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // An unreadable or unwritable device throws at once here; the library's SerialPort first
        // tries to chmod it through su and throws only if that fails.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        RandomAccessFile file = new RandomAccessFile(device, "rw");
        channel = file.getChannel();
        waiting = new FileInputStream(file.getFD());
        out = new FileOutputStream(file.getFD());
    }

    /**
     * Reads through the channel, so that close() ends a read that blocks; available() asks the
     * tty, and writes go past the channel, which a blocked read holds.
     */
    public InputStream getInputStream() {
        return new FilterInputStream(Channels.newInputStream(channel)) {
            @Override
            public int available() throws IOException {
                return waiting.available();
            }
        };
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
