package cn.welronex.ComSerial;

import static cn.welronex.ComSerial.Support.await;
import static cn.welronex.ComSerial.Support.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android_serialport_api.SerialPortFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is rebuilt by launch before every test and is kept so that tests can pause
     * and resume the activity after a picker returns.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // With these blanked, the activity starts on the defaults the first test expects: the
        // first port found and 9600.
        MainActivity.d_sp = "";
        MainActivity.d_btl = "";
        // version is blanked here, and again inside the update test before each new check, so
        // every check starts without a stored version.
        MainActivity.version = "";
        // setup() runs create, start, resume and visible, so the views exist and hold their first
        // texts before a test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void launchShowsFirstPortBaudRateAndLineCount() {
        // The expected port comes from the same finder the app uses, so the test holds on any
        // host; with no serial devices found, the label is empty.
        String[] found = new SerialPortFinder().getAllDevicesPath();
        assertEquals(found.length > 0 ? found[0] : "", text(R.id.txt_sp));
        assertEquals("9600", text(R.id.txt_br));
        assertEquals("0", text(R.id.txt_line));
        // Launching also creates a ComSerial folder in Robolectric's external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ComSerial").isDirectory());
    }

    @Test
    public void crlfToggleFlipsIsEnterAndImage() {
        ImageView image = activity.findViewById(R.id.img_isrn);
        // isEnter starts true. The first tap turns CR LF off and shows the normal icon; the second
        // turns it back on with the pressed icon. getCreatedFromResId tells which drawable
        // resource the ImageView was given.
        click(R.id.ll_rn);
        assertFalse(activity.isEnter);
        assertEquals(R.drawable.mindlogin_normal_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        click(R.id.ll_rn);
        assertTrue(activity.isEnter);
        assertEquals(R.drawable.mindlogin_press_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clearEmptiesOutputAndLineCount() throws Exception {
        // The 4-byte chunk is handed to onDataReceived directly, without a port. The screen
        // updates later, so the line count is awaited before clear is tapped.
        activity.onDataReceived("AB\r\n".getBytes(), 4);
        await(() -> text(R.id.txt_line).equals("1"));
        click(R.id.btn_clean);
        assertEquals("", text(R.id.ext_output));
        assertEquals("0", text(R.id.txt_line));
    }

    @Test
    public void backOnceToastsAndTwiceWithinTwoSecondsFinishes() throws Exception {
        // The same ACTION_DOWN event is sent twice. The first only toasts; the second, sent at
        // once, finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        toasted("再按一次退出");
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitAsksCancelStaysConfirmFinishes() {
        click(R.id.btn_quit);
        // This is the dialog the quit button built; its title and message views come from
        // dialog_my.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("你点击了退出，是否要退出", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The negative listener dismisses the dialog and leaves the activity running. Quit is then
        // tapped again, which makes a fresh dialog whose positive button finishes.
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(R.id.btn_quit);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Taps a label and starts the picker that it asks for. */
    private DialoActivity openPicker(int label) {
        click(label);
        // Robolectric records started activities instead of running them, so the picker is built
        // from the recorded intent and set up by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DialoActivity.class, intent).setup().get();
    }

    @Test
    public void baudRatePickerListsRatesAndShowsChoice() {
        DialoActivity picker = openPicker(R.id.txt_br);
        ListView list = picker.findViewById(R.id.lv_dia);
        // The baud picker lists 15 rates, and position 4 holds 115200.
        assertEquals(15, list.getAdapter().getCount());
        shadowOf(list).performItemClick(4);
        assertTrue(picker.isFinishing());
        // Tapping a row finishes the picker at once; the label is checked only after pause and
        // resume, which is when the main screen shows the choice.
        controller.pause().resume();
        assertEquals("115200", text(R.id.txt_br));
    }

    @Test
    public void portPickerShowsChosenDeviceAndOutsideTapKeepsLabel() throws Exception {
        // The pty pair is made before launch is called again, so /dev/ttyS9 already exists when
        // this fresh activity lists its ports.
        try (Support.PtyLine line = new Support.PtyLine()) {
            launch();
            DialoActivity picker = openPicker(R.id.txt_sp);
            // A tap on ll_dialog, outside the list, finishes the picker without a choice, so the
            // label is the same after pause and resume.
            picker.findViewById(R.id.ll_dialog).performClick();
            assertTrue(picker.isFinishing());
            String shown = text(R.id.txt_sp);
            controller.pause().resume();
            assertEquals(shown, text(R.id.txt_sp));

            picker = openPicker(R.id.txt_sp);
            ListView list = picker.findViewById(R.id.lv_dia);
            // The row for /dev/ttyS9 is found through entryValues; the adapter item at that
            // position is asserted to be the same string before the tap.
            int position = Arrays.asList(MainActivity.entryValues).indexOf(Support.PORT);
            assertEquals(Support.PORT, list.getAdapter().getItem(position));
            shadowOf(list).performItemClick(position);
            controller.pause().resume();
            assertEquals(Support.PORT, text(R.id.txt_sp));
        }
    }

    @Test
    public void updateToastsNewestOrDownloadsAndRejectsUnsignedArchive() throws Exception {
        // The server's root is the temp folder, so the requests for SerApp/versionANSP.html and
        // SerApp/ComSerial.apk are answered from serApp.
        File serApp = Files.createTempDirectory("www").resolve("SerApp").toFile();
        serApp.mkdirs();
        Files.write(new File(serApp, "versionANSP.html").toPath(), "4.1202".getBytes());
        HttpServer server = UpdateServer.start(serApp.getParentFile(), 80);
        try {
            click(R.id.btn_update);
            // The served version equals the one the toast names, so the check only reports that
            // the app is up to date.
            toasted("当前版本号为4.1202，是最新版本");

            MainActivity.version = "";
            // A higher version, 4.1300, together with the build's resources.ap_ copied as the
            // archive, makes the next check offer a download. Confirming it ends in the
            // signature-check toast, and the saved file is removed.
            Files.write(new File(serApp, "versionANSP.html").toPath(), "4.1300".getBytes());
            Files.copy(new File("target/resources.ap_").toPath(), new File(serApp, "ComSerial.apk").toPath());
            click(R.id.btn_update);
            // The offer appears only after the version fetch returns on another thread, so it is
            // awaited.
            await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals("检查更新", ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());
            offer.findViewById(R.id.dialog_positive).performClick();
            toasted("安装包校验失败");
            File apk = new File(Environment.getExternalStorageDirectory(), "ComSerial.apk");
            assertFalse(apk.exists());

            // Only the test's own call gives the archive and the installed app one signature.
            PackageInfo signed = new PackageInfo();
            signed.packageName = activity.getPackageName();
            signed.signatures = new Signature[] { new Signature("0102") };
            ShadowPackageManager packages = shadowOf(activity.getPackageManager());
            // The installed app's record and the archive info for the download path get the same
            // one-entry signature array, so both report the same signature.
            packages.getInternalMutablePackageInfo(signed.packageName).signatures = signed.signatures;
            packages.setPackageArchiveInfo(apk.getAbsolutePath(), signed);
            click(R.id.btn_update);
            // A dialog other than the first offer marks the result of the third check.
            await(() -> ShadowDialog.getLatestDialog() != offer);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            // After the confirmed download the app starts an installer intent: ACTION_VIEW with
            // the package-archive MIME type, pointing at the saved file, which must still exist.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue(new File(installer.getData().getPath()).exists());
        } finally {
            // Stopping the server before the last check makes that fetch fail, which brings up the
            // network toast; version is blanked again so the check goes out at all.
            server.stop(0);
        }
        MainActivity.version = "";
        click(R.id.btn_update);
        toasted("网络不给力！！！");
    }
}
