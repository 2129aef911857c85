/*
 * Runs MainActivity against /dev/ttyS9 from a socat pty pair. Bytes the app writes are read back
 * at the peer end, and bytes written there reach the app's reading thread. Each test makes its own
 * pair and sets the port static before launching. Afterwards any live activity is destroyed and
 * the pair is closed. Besides the activity, the tests cover open errors, line counting and
 * clearing, CR LF on send, the two fixed command sequences, recording to a file, and
 * AllySerialPort on its own.
 */
package cn.welronex.ComSerial;

import static cn.welronex.ComSerial.Support.await;
import static cn.welronex.ComSerial.Support.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.WelroNex.serialport.AllySerialPort;
import com.WelroNex.serialport.BaudRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The port in use on a real line: a socat pty pair whose one end is the port /dev/ttyS9. */
@RunWith(RobolectricTestRunner.class)
public class SerialLineTest {
    /**
     * Both expected sequences are wrapped in IN_WORK before and BACK_WORK after. IN_WORK ends in
     * +++ with no CR LF.
     */
    private static final String IN_WORK = "SET UART CONFIG\r\nCONCOM15\r\nSAVE LIST\r\n+++";
    private static final String BACK_WORK = "SET UART CONFIG\r\nCONCOM12\r\nCONCOM35\r\nSAVE LIST\r\n";
    private Support.PtyLine line;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        line = new Support.PtyLine();
        // Set before launch so the activity starts on the pty port; a blank d_btl leaves the
        // default rate.
        MainActivity.d_sp = Support.PORT;
        MainActivity.d_btl = "";
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void disconnect() throws Exception {
        // Some tests destroy the activity themselves and some never launch one, so only a live
        // activity is destroyed here.
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        line.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void openDisablesLabelsAndCloseEndsReading() throws Exception {
        launch();
        click(R.id.btn_open);
        // An open port locks both labels so the port and rate cannot change under it, and the
        // button reads 关闭.
        assertFalse(activity.txt_sp.isEnabled());
        assertFalse(activity.txt_btl.isEnabled());
        assertEquals("关闭", text(R.id.btn_open));
        // The reading thread is kept before the second tap closes the port; the join then shows
        // that closing ends the thread within 2 s.
        MainActivity.ReadThread reading = activity.readThread;
        click(R.id.btn_open);
        reading.join(2000);
        assertFalse(reading.isAlive());
        assertTrue(activity.txt_sp.isEnabled());
        assertTrue(activity.txt_btl.isEnabled());
        assertEquals("打开", text(R.id.btn_open));
    }

    @Test
    public void openErrorsToastAndLeavePortClosed() throws Exception {
        launch();
        // Three failures in turn, an empty path, a missing path and a directory, each give their
        // own toast and leave the port shut.
        activity.txt_sp.setText("");
        click(R.id.btn_open);
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        activity.txt_sp.setText("/dev/no-such-tty");
        click(R.id.btn_open);
        assertEquals("没有读写权限", ShadowToast.getTextOfLatestToast());
        // A directory passes the read and write check in the SerialPort stub, but RandomAccessFile
        // cannot open it, and the app reports that as an unknown error.
        activity.txt_sp.setText(Files.createTempDirectory("dir").toString());
        click(R.id.btn_open);
        assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isOpen);
        assertEquals("打开", text(R.id.btn_open));
    }

    @Test
    public void receivedChunksShowAsWholeLinesAndClearPast400() throws Exception {
        launch();
        click(R.id.btn_open);
        // Only AB\r\n shows at first; the trailing CD waits until EF\r\n completes its line.
        line.write("AB\r\nCD");
        await(() -> text(R.id.ext_output).equals("AB\r\n"));
        line.write("EF\r\n");
        await(() -> text(R.id.ext_output).equals("AB\r\nCDEF\r\n"));
        assertEquals("2", text(R.id.txt_line));
        // 399 lines of 96 characters count one each: 401 clears the box.
        line.write(new String(new char[399]).replace("\0", "x".repeat(94) + "\r\n"));
        await(() -> text(R.id.txt_line).equals("401"));
        assertEquals("", text(R.id.ext_output));
        // A bare "\n" ends a line too, without waiting for more data.
        line.write("GH\n");
        // The bare \n shows as \r\n, so the box holds CR LF endings whatever the line sent.
        await(() -> text(R.id.ext_output).equals("GH\r\n"));
    }

    @Test
    public void sendWritesInputWithAndWithoutCrlf() throws Exception {
        launch();
        // Empty input is checked before the port, so the closed-port toast needs text in the input
        // first.
        click(R.id.btn_send);
        toasted("发送指令不能为空");
        activity.input.setText("hello");
        click(R.id.btn_send);
        toasted("串口未打开");
        click(R.id.btn_open);
        click(R.id.btn_send);
        // With isEnter on by default, a send adds CR LF: 7 bytes for hello. After the toggle only
        // the 5 bytes go out.
        assertEquals("hello\r\n", line.read(7));
        click(R.id.ll_rn);
        click(R.id.btn_send);
        assertEquals("hello", line.read(5));
    }

    @Test
    public void sendOnAppoloWritesFromTheMainLooper() throws Exception {
        // On the APPOLO model the bytes are written from the main looper, which the test advances
        // by 20 ms before reading.
        ShadowBuild.setModel("APPOLO");
        launch();
        click(R.id.btn_open);
        activity.input.setText("hi");
        click(R.id.btn_send);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("hi\r\n", line.read(4));
    }

    @Test
    public void readRadioSendsItsSequence() throws Exception {
        launch();
        // The read sequence only needs an open port; the write sequence also needs input, and it
        // checks that first.
        click(R.id.btn_read);
        toasted("串口未打开");
        click(R.id.btn_open);
        assertRadioRunsAside(R.id.btn_read, IN_WORK + "AT&V\r\nAT&W\r\nATA\r\n" + BACK_WORK);
    }

    @Test
    public void writeRadioSendsInputTwice() throws Exception {
        launch();
        click(R.id.btn_write);
        toasted("发送指令不能为空");
        // The input fills both slots of ATP0=0, so 5 gives ATP0=0 5 5.
        activity.input.setText("5");
        click(R.id.btn_write);
        toasted("串口未打开");
        click(R.id.btn_open);
        assertRadioRunsAside(R.id.btn_write, IN_WORK + "ATP0=0 5 5\r\nATS186=1\r\nAT&W\r\nATA\r\n" + BACK_WORK);
    }

    /** The sequence leaves the main thread free, and the port's buttons wait until it has been sent. */
    private void assertRadioRunsAside(int button, String expected) throws Exception {
        long start = System.currentTimeMillis();
        click(button);
        // A click that returns within a second shows the sequence is sent off the main thread.
        // open is already disabled, and open and send come back only after every byte has gone
        // out.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(activity.open.isEnabled());
        // Exactly expected.length() bytes are asked for. If fewer arrive, read returns them after
        // 20 s and the equality fails.
        assertEquals(expected, line.read(expected.length()));
        await(() -> activity.open.isEnabled() && activity.send.isEnabled());
    }

    @Test
    public void recordWritesReceivedLinesAndLeavingKeepsThem() throws Exception {
        // The storage state is set before launch so the activity sees mounted storage from the
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // A directory at the record file's path makes the first save attempt fail with a toast
        // while the label stays 保存数据. Deleting it lets the next attempt create the file.
        File file = new File(activity.dir, activity.fileName);
        file.mkdir();
        click(R.id.btn_about);
        toasted("无法保存数据");
        assertEquals("保存数据", text(R.id.btn_about));
        file.delete();
        click(R.id.btn_open);
        click(R.id.btn_about);
        // 正在保存 shows that recording is on; each complete line received while it lasts is appended
        // to the file.
        assertEquals("正在保存", text(R.id.btn_about));
        line.write("AB\r\n");
        await(() -> text(R.id.ext_output).equals("AB\r\n"));
        line.write("CD\r\n");
        await(() -> text(R.id.ext_output).equals("AB\r\nCD\r\n"));
        click(R.id.btn_about);
        toasted("数据已保存");
        assertEquals("保存数据", text(R.id.btn_about));
        // The file holds exactly the two lines received while recording.
        assertEquals("AB\r\nCD\r\n", new String(Files.readAllBytes(file.toPath())));

        // A new recording starts the file over. After EF\r\n arrives and the activity is left,
        // only EF\r\n is there.
        click(R.id.btn_about);
        line.write("EF\r\n");
        await(() -> text(R.id.ext_output).endsWith("EF\r\n"));
        controller.pause().stop().destroy();
        assertEquals("EF\r\n", new String(Files.readAllBytes(file.toPath())));
        // An invalid descriptor shows that leaving the activity closed the record stream.
        assertFalse(activity.fos.getFD().valid());
    }

    @Test
    public void leavingClosesAnOpenPort() throws Exception {
        launch();
        click(R.id.btn_open);
        controller.pause().stop().destroy();
        // Destroy closes the port and clears mSerialPort. Closing the channel ends the blocked
        // read, so the thread stops.
        assertNull(activity.mSerialPort);
        activity.readThread.join(2000);
        assertFalse(activity.readThread.isAlive());
    }

    @Test
    public void allySerialPortOpensWritesReadsAndCloses() throws Exception {
        // OpenSerialPort returns 3 for an empty path, 2 for a path that does not exist, and 0 once
        // the port is open.
        assertEquals(3, new AllySerialPort("", BaudRate.BAUD9600).OpenSerialPort());
        assertEquals(2, new AllySerialPort("/dev/no-such-tty", BaudRate.BAUD9600).OpenSerialPort());
        AllySerialPort port = new AllySerialPort(Support.PORT, BaudRate.BAUD9600);
        assertEquals(0, port.OpenSerialPort());
        assertEquals(0, port.Write("AT\r\n".getBytes()));
        assertEquals("AT\r\n", line.read(4));
        // With nothing waiting, Read returns an empty array and does not block.
        assertEquals(0, port.Read().length);
        line.write("OK\r\n");
        // All 4 bytes are awaited before Read so that the check does not see a partial reply.
        await(() -> {
            try {
                return port.ins.available() == 4;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertEquals("OK\r\n", new String(port.Read()));
        // A second close must not throw.
        port.CloseSerialPort();
        port.CloseSerialPort();
    }
}
