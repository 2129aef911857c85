/*
 * Two helpers for the tests. await polls a condition while running the main looper, so work that
 * other threads posted there gets done; toasted builds on it to wait for a toast, plain or custom.
 * PtyLine starts a socat pty pair whose one end is linked at /dev/ttyS9, and the tests write to
 * and read from the other end. A PtyLine must exist before the activity lists or opens the port,
 * and it is closed after each test.
 */
package cn.welronex.ComSerial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

/** Waits for the app's other threads, and a socat pty pair whose one end shows as the port /dev/ttyS9. */
class Support {
    static final String PORT = "/dev/ttyS9";

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms so other threads can run, then idles the main looper so that
        // what they posted is handled.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check fails the test if the loop ran out of rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** A MyToast or a plain toast with this text was shown. */
    static void toasted(String text) throws InterruptedException {
        await(() -> {
            try {
                // showedCustomToast searches every shown toast's view for a txt_toast holding the
                // text, which is how MyToast shows. Plain toasts are matched against the latest
                // one only.
                return ShadowToast.showedCustomToast(text, R.id.txt_toast)
                        || text.equals(ShadowToast.getTextOfLatestToast());
            } catch (ConcurrentModificationException e) {
                return false; // a MyToast timer thread showed a toast while the list was read
            }
        });
    }

    static class PtyLine implements AutoCloseable {
        private final Process socat;
        private final RandomAccessFile peer;

        PtyLine() throws Exception {
            // The peer link has a fixed name in the temp folder, so only one pair can exist at a
            // time.
            File peerPath = new File(System.getProperty("java.io.tmpdir"), "comserial-peer");
            // raw and echo=0 stop the ptys from changing or echoing bytes, so what one end writes
            // arrives unchanged at the other. Making the link at /dev/ttyS9 needs write access to
            // /dev.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
                    "pty,raw,echo=0,link=" + peerPath).inheritIO().start();
            // Waits at most 100 × 50 ms = 5 s for both links. If they never appear, the
            // RandomAccessFile below throws.
            for (int i = 0; i < 100 && !(new File(PORT).exists() && peerPath.exists()); i++) {
                Thread.sleep(50);
            }
            // Opened rw so that one descriptor serves both write and read.
            peer = new RandomAccessFile(peerPath, "rw");
        }

        void write(String text) throws IOException {
            peer.write(text.getBytes());
        }

        /** What the app wrote to the line, up to length bytes, waiting 20 s at most. */
        String read(int length) throws Exception {
            // The stream shares the peer's descriptor and is not closed here, since closing it
            // would close the peer too.
            FileInputStream in = new FileInputStream(peer.getFD());
            byte[] data = new byte[length];
            int n = 0;
            // At most 400 polls of 50 ms, about 20 s. Each read takes no more than available()
            // reports, so it never blocks past that bound.
            for (int i = 0; i < 400 && n < length; i++) {
                if (in.available() > 0) {
                    n += in.read(data, n, Math.min(in.available(), length - n));
                } else {
                    Thread.sleep(50);
                }
            }
            // On timeout the bytes read so far are returned, so the caller's equality check fails
            // instead of hanging.
            return new String(data, 0, n);
        }

        @Override
        public void close() throws Exception {
            // waitFor makes sure socat has exited before the next pair reuses the same link names.
            socat.destroy();
            socat.waitFor();
        }
    }
}
