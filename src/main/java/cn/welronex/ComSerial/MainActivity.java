/*
 * Runs a serial-port terminal: the user picks a device path and baud rate, opens the port, sends
 * typed text, and sees incoming data. Port and baud choices come back from DialoActivity through
 * the static fields d_sp and d_btl, which onResume applies. After the port opens, ReadThread hands
 * raw chunks to onDataReceived, which joins them into whole lines and posts them to handler for
 * display; while saving is on, it also writes them to fos. The radio read and write buttons run
 * timed command sequences on a worker thread through runRadio. The update button fetches a version
 * string, then may download an APK and checks its signature before starting the install.
 */
package cn.welronex.ComSerial;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import cn.welronex.ComSerial.utils.MyDialog;
import cn.welronex.ComSerial.utils.MyToast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Codes for handler messages from getVersion and the update button; handler also uses the
	 * literal 4 for received text, so these codes must stay distinct from 4.
	 */
	protected static final int NO_UPDATE = 0;
	protected static final int UPDATE = 1;
	protected static final int URL_ERROR = 2;
	protected static final int NETWORK_ERROR = 3;
	/**
	 * Set just before DialoActivity starts: true when the baud-rate field was tapped, false for
	 * the port field.
	 */
	public static boolean isbr = false;
	TextView txt_sp, txt_btl, txt_line;
	EditText input, output;
	/**
	 * onCreate shows btl[0] as the default, and the open button parses the chosen text with
	 * Integer.parseInt.
	 */
	public static String[] btl = { "9600", "19200", "38400", "57600", "115200", "230400", "460800", "500000", "576000",
			"921600", "1000000", "1152000", "1500000", "2000000", "2500000" };
	/**
	 * onResume applies these only when they differ from "", so the defaults from onCreate stay
	 * until a pick is made.
	 */
	public static String d_sp = "";
	public static String d_btl = "";
	/**
	 * Device paths from SerialPortFinder; the first one becomes the default port when the list is
	 * not empty.
	 */
	public static String[] entryValues;
	Button send, about, clean, open, quit, update, read, write;
	/**
	 * Estimated count of displayed lines, raised in handler case 4 and reset by the clean button.
	 */
	private int line = 0;
	/**
	 * Decides whether SendMagTo appends "\r\n"; the ll_rn row toggles it and swaps the icon to
	 * match.
	 */
	boolean isEnter = true;
	ImageView im_isenter;
	LinearLayout enter;
	/**
	 * Becomes true only after the port, both streams and the reader thread are set up; send, read
	 * and write check it first.
	 */
	boolean isOpen = false;
	boolean isR = true;
	/**
	 * While true, onDataReceived writes each posted block to fos; the btn_about button switches
	 * it.
	 */
	boolean isSave = false;
	public static String version = "";
	/**
	 * Last opened path; opening a different path clears the output view.
	 */
	String oldpath, phoneModle;
	SerialPortFinder mSerialPortFinder;
	SerialPort mSerialPort = null;
	InputStream mInputStream;
	OutputStream mOutputStream;
	ReadThread readThread;
	/**
	 * Starts as "", and prepending "" to the first chunk changes nothing; onDataReceived explains
	 * the "\r\n" marker.
	 */
	String pending = "";
	/**
	 * Time of the last back press that showed the exit hint.
	 */
	long firstTime = 0;
	/**
	 * Staging buffer for saved text, emptied after each successful write to fos.
	 */
	StringBuffer WelroNexSb = new StringBuffer();
	Queue<String> QueueList = new LinkedList<String>();
	/**
	 * fileName is fixed when the activity is built, so every save session in it opens the same
	 * file.
	 */
	SimpleDateFormat format = new SimpleDateFormat("MM-dd-HH-mm");
	String time = format.format(new Date());
	String fileName = "Data " + time + ".txt";
	File dir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mSerialPortFinder = new SerialPortFinder();
		entryValues = mSerialPortFinder.getAllDevicesPath();
		// mkdir makes only the last folder level and its result is not checked; a failed create
		// shows up later as FileNotFoundException, which the save button reports.
		dir = new File(Environment.getExternalStorageDirectory() + "/ComSerial/");
		if (!dir.exists()) {  // 判断文件是否存在
			dir.mkdir();      // 不存在，创建文件夹
		}
		// SendMag and SendMagTo compare this model name to choose their write path.
		phoneModle = Build.MODEL;
		output = findViewById(R.id.ext_output);
		input = findViewById(R.id.ext_input);
		txt_sp = findViewById(R.id.txt_sp);
		txt_sp.setOnClickListener(this);
		txt_btl = findViewById(R.id.txt_br);
		txt_btl.setOnClickListener(this);
		txt_line = findViewById(R.id.txt_line);
		send = findViewById(R.id.btn_send);
		send.setOnClickListener(this);
		open = findViewById(R.id.btn_open);
		open.setOnClickListener(this);
		clean = findViewById(R.id.btn_clean);
		clean.setOnClickListener(this);
		about = findViewById(R.id.btn_about);
		about.setOnClickListener(this);
		update = findViewById(R.id.btn_update);
		update.setOnClickListener(this);
		quit = findViewById(R.id.btn_quit);
		quit.setOnClickListener(this);
		enter = findViewById(R.id.ll_rn);
		enter.setOnClickListener(this);
		read = findViewById(R.id.btn_read);
		read.setOnClickListener(this);
		write = findViewById(R.id.btn_write);
		write.setOnClickListener(this);
		im_isenter = findViewById(R.id.img_isrn);
		// With no devices found, txt_sp keeps the text from the layout, and opening passes that
		// text as the path.
		if (entryValues.length > 0) {
			txt_sp.setText(entryValues[0]);
		}
		txt_btl.setText(btl[0]);
		txt_line.setText("0");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks from DialoActivity arrive through static fields, so they are read again each time
		// the activity comes back to the front.
		if (!d_sp.equals("")) {
			txt_sp.setText(d_sp);
		}
		if (!d_btl.equals("")) {
			txt_btl.setText(d_btl);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSerialPort != null || isOpen) {
			mSerialPort.close();
			mSerialPort = null;
		}
		// Text still held in WelroNexSb is appended through SaveFile's own stream before the fos
		// opened by the save button is closed.
		if (isSave) {
			SaveFile(WelroNexSb);
			WelroNexSb.setLength(0);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_rn:
			if (isEnter) {
				isEnter = false;
				im_isenter.setImageResource(R.drawable.mindlogin_normal_icon);
			} else {
				isEnter = true;
				im_isenter.setImageResource(R.drawable.mindlogin_press_icon);
			}
			break;
		case R.id.btn_send:
			// An empty input is refused before the port state is checked.
			if (TextUtils.isEmpty(input.getText())) {
				MyToast.makeText(this, "发送指令不能为空");
				return;
			}
			if (isOpen) {
				SendMagTo(input.getText().toString());
			} else {
				MyToast.makeText(this, "串口未打开");
			}
			break;
		case R.id.txt_sp:
			isbr = false; // 区分点击波特率还是串口
			Intent inten = new Intent(this, DialoActivity.class);
			startActivity(inten);

			break;
		case R.id.txt_br:
			isbr = true; // 区分点击波特率还是串口
			Intent intent = new Intent(this, DialoActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_open:
			// Choosing a new path clears the previous port's output; the baud text must parse as
			// an int.
			if (!isOpen) {
				String path = txt_sp.getText().toString();
				if (!path.equals(oldpath)) {
					oldpath = path;
					output.getText().clear();
					QueueList.clear();
				}
				int baudrate = Integer.parseInt(txt_btl.getText().toString());
				try {
					// getSerialPort returns mSerialPort when it is not null, so closing must null
					// the field for the next open to build a new port.
					mSerialPort = getSerialPort(path, baudrate);
					mOutputStream = mSerialPort.getOutputStream();
					mInputStream = mSerialPort.getInputStream();
					QueueList.clear();
					readThread = new ReadThread();
					// The reader runs at the highest priority so it keeps pace with incoming data.
					readThread.setPriority(Thread.MAX_PRIORITY);
					readThread.start();

				} catch (SecurityException e) {
					Toast.makeText(this, "没有读写权限", Toast.LENGTH_LONG).show();
					return;
				} catch (IOException e) {
					Toast.makeText(this, "未知错误", Toast.LENGTH_LONG).show();
					return;
				} catch (InvalidParameterException e) {
					Toast.makeText(this, "参数错误", Toast.LENGTH_LONG).show();
					return;
				}
				// Any failure above returned early, so the fields stay enabled and isOpen stays
				// false.
				isOpen = true;
				txt_btl.setEnabled(false);
				txt_sp.setEnabled(false);
				open.setText("关闭");
			} else {
				// The reader copies mInputStream to a local and returns when it sees null, and a
				// failing read ends its loop through IOException.
				if (mSerialPort != null) {
					mSerialPort.close();
					mSerialPort = null;
					readThread.interrupt();
					try {
						mInputStream.close();
						mInputStream = null;
						mOutputStream.close();
						mOutputStream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				txt_btl.setEnabled(true);
				txt_sp.setEnabled(true);
				isOpen = false;
				open.setText("打开");
			}

			break;
		case R.id.btn_clean:
			// Clears the view and resets both the counter and its label.
			QueueList.clear();
			output.setText("");
			line = 0;
			txt_line.setText(String.valueOf(line));
			break;
		case R.id.btn_about:
			// Stopping closes fos; starting opens the file anew, without append, so a new session
			// starts the file empty.
			if (isSave) {
				isSave = false;
				about.setText("保存数据");
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				WelroNexSb.setLength(0);
				MyToast.makeText(this, "数据已保存");
			} else {
				WelroNexSb.setLength(0);
				try {
					fos = new FileOutputStream(dir + "/" + fileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					MyToast.makeText(this, "无法保存数据");
					break;
				}
				// Set only once fos is open, as ReadThread writes to it while isSave holds.
				isSave = true;
				about.setText("正在保存");
				MyToast.makeText(this, "开始保存数据");

			}

			break;
		case R.id.btn_read:
			if (isOpen) {
				// runRadio disables the port buttons until the sequence ends.
				runRadio(new Runnable() {
					@Override
					public void run() {
						getRadio();
					}
				});
			} else {
				MyToast.makeText(this, "串口未打开");
			}
			break;
		case R.id.btn_update:
			// The first tap fetches the version; later taps reuse the static version and compare
			// it with "4.1202", as getVersion does.
			if (version.equals("")) {
				MyToast.makeText(this, "正在检测...");
				getVersion();
			} else {
				if (version.equals("4.1202")) {
					Message message = new Message();
					message.what = NO_UPDATE;
					handler.sendMessage(message);
				} else {
					Message mess = new Message();
					mess.what = UPDATE;
					handler.sendMessage(mess);
				}
			}

			break;
		case R.id.btn_write:
			if (TextUtils.isEmpty(input.getText())) {
				MyToast.makeText(this, "发送指令不能为空");
				return;
			}
			if (isOpen) {
				// The text is read here on the main thread, so the sequence thread does not touch
				// the view.
				final String dt = input.getText().toString();
				runRadio(new Runnable() {
					@Override
					public void run() {
						setRadio(dt);
					}
				});
			} else {
				MyToast.makeText(this, "串口未打开");
			}
			break;
		case R.id.btn_quit:
			// Only the positive button finishes the activity; the negative one just dismisses.
			builder = new MyDialog.Builder(this);
			builder.setTitle("退出");
			builder.setMessage("你点击了退出，是否要退出");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					MainActivity.this.finish();
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads up to 1024 bytes at a time and calls onDataReceived on this thread, pausing 5 ms
	 * between reads; it stops when the stream field is null, the read fails, or isR is false.
	 */
	public class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (isR) {
				int size;
				try {
					byte[] buffer = new byte[1024];
					// The local copy keeps the null check and the read on the same object even if
					// the main thread clears the field between them.
					InputStream in = mInputStream; // 关闭串口时会被置空
					if (in == null)
						return;
					size = in.read(buffer);
					if (size > 0) {
						onDataReceived(buffer, size);
					}
					try {
						// An interrupt that lands here is only logged, and the loop goes on until
						// the stream check or a failing read ends it.
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	int len = 0;

	/**
	 * Joins each raw chunk onto the unterminated tail of the previous one and passes only complete
	 * lines to the UI. pending holds that tail, and its value "\r\n" means there is none. Example:
	 * "AB\r\nCD" posts "AB\r\n" and keeps pending="CD"; then "EF\r\n" becomes "CDEF\r\n", which is
	 * posted whole, and pending resets to "\r\n".
	 */
	protected void onDataReceived(final byte[] buffer, final int size) {
		// Bytes are decoded with the platform default charset.
		String text = new String(buffer, 0, size);
		String result = "";
		if (!pending.equals("\r\n")) {
			text = pending + text; // 保存上一次数据中未回车换行的数据
		}
		if (!text.endsWith("\n")) {
			String[] lines = text.split("\\r?\\n");
			if (lines.length > 1) {
				for (int i = 0; i < lines.length - 1; i++) {
					result += lines[i] + "\r\n";
				}
				pending = lines[lines.length - 1]; // 保存数据中未回车换行的数据
			} else {
				pending = text; // 保存数据中未回车换行的数据
			}
		} else {
			pending = "\r\n"; // 数据以回车换行结尾，没有遗留数据
			// split drops trailing empty strings, so "A\r\n\r\n" yields only "A" and result
			// "A\r\n"; blank lines in the middle are kept.
			String[] lines = text.split("\\r?\\n");
			for (int i = 0; i < lines.length; i++) {
				result += lines[i] + "\r\n";
			}
		}
		Message msgMessage = new Message();
		msgMessage.what = 4;
		msgMessage.obj = result;
		handler.sendMessage(msgMessage);
		// Each posted block is written at once; if the write fails, the buffer keeps the text and
		// the next write sends it along with the new block.
		if (isSave) {
			WelroNexSb.append(result);
			if (WelroNexSb.length() > 0) {
				try {
					fos.write(WelroNexSb.toString().getBytes());
					WelroNexSb.setLength(0);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}

	}

	String datas;

	/**
	 * Besides the update check's results, what 4 carries received text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NO_UPDATE:
				MyToast.makeText(MainActivity.this, "当前版本号为" + version + "，是最新版本");
				break;
			case UPDATE:
				builder = new MyDialog.Builder(MainActivity.this);
				builder.setTitle("检查更新");
				builder.setMessage("发现新版本，是否更新？");
				builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						MyToast.makeText(MainActivity.this, "开始下载");
						UpdateVer();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
				builder.create().show();
				break;
			case URL_ERROR:
				MyToast.makeText(MainActivity.this, "地址出错了！！！");
				break;
			case NETWORK_ERROR:
				MyToast.makeText(MainActivity.this, "网络不给力！！！");
				break;
			// Each 96 characters, or part of them, counts as one line; a 200-character block adds
			// 2 + 1 = 3. Past 400 the view is cleared and the count reset, while the label keeps
			// the old value until the next message.
			case 4:
				datas = msg.obj.toString();

				output.append(datas);
				int addl = datas.length() / 96;
				int addli = datas.length() % 96;
				if (addli > 0) {
					line = line + addl + 1;
				} else {
					line = line + addl;
				}
				txt_line.setText(String.valueOf(line));
				if (line > 400) {
					output.getText().clear();
					line = 0;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 监听返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A first press, or one more than 2000 ms after the last, shows the hint and records
			// the time; a second press within 2000 ms finishes. Returning true consumes the key,
			// so the default back action does not run.
			if ((System.currentTimeMillis() - firstTime) > 2000) {
				MyToast.makeText(this, "再按一次退出");
				firstTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	MyDialog.Builder builder;
	String spda;

	private void getVersion() {
		// Network I/O runs on a worker thread; the result goes back through handler, which was
		// created with the activity and handles it on the main thread.
		new Thread() {
			@Override
			public void run() {

				StringBuffer sb = new StringBuffer();
				Message message = Message.obtain();
				try {
					URL url = new URL("http://update.example/SerApp/versionANSP.html");
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("GET");
					// Only a connect timeout is set, so a slow body read can block this thread.
					httpURLConnection.setConnectTimeout(4000);// 设置连接超时时间

					if (httpURLConnection.getResponseCode() == 200) {
						// 以流的形式获得返回的数据
						BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
						String line = null;
						// Response lines are joined without separators into one version string.
						while ((line = br.readLine()) != null) {
							sb.append(line); // 从字节流转换成字符流读取服务器返回的数据
						}
						br.close();
					}
					httpURLConnection.disconnect();

					// Stored in the static field so later update taps skip the fetch.
					version = sb.toString();
					if (version.equals("4.1202")) {
						message.what = NO_UPDATE;
					} else {
						message.what = UPDATE;
					}
				} catch (MalformedURLException e) {
					message.what = URL_ERROR;
					e.printStackTrace();
				} catch (IOException e) {
					message.what = NETWORK_ERROR;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	private void UpdateVer() {
		// Both connect and read time out after 10000 ms; initClient installs this client for later
		// OkHttpUtils calls.
		OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(10000L, TimeUnit.MILLISECONDS)
				.readTimeout(10000L, TimeUnit.MILLISECONDS).build();

		OkHttpUtils.initClient(okHttpClient);

		String downloadUrl = "http://update.example/SerApp/ComSerial.apk";

		// The APK is saved as ComSerial.apk in the external storage root.
		OkHttpUtils.get().url(downloadUrl).build()
				.execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(),
						"ComSerial.apk") {

					public void onError(Call call, Exception e, int id) {
						MyToast.makeText(MainActivity.this, "下载失败" + e.toString());
					}

					public void onResponse(File response, int id) {
						// The downloaded file is deleted and not installed unless it passes the
						// signature check.
						if (!isSignedLikeThisApp(response)) {
							response.delete();
							MyToast.makeText(MainActivity.this, "安装包校验失败");
							return;
						}
						MyToast.makeText(MainActivity.this, "下载成功,正在安装...");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(response), "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.this.startActivity(intent);
					}
				});
	}

	/**
	 * True only when the archive parses, names this app's package, and has a signature array equal
	 * element by element, in order, to the installed app's; a missing package gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0 && installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs a radio sequence, which sleeps for about 14 s, on its own thread, so the main thread stays
	 * free. The buttons that use the port are disabled until it ends, so that nothing else goes to
	 * the line and the port is not closed meanwhile.
	 */
	private void runRadio(final Runnable sequence) {
		// Buttons are disabled on the calling main thread and re-enabled through runOnUiThread,
		// since views are touched only on the main thread.
		setPortButtons(false);
		new Thread() {
			@Override
			public void run() {
				sequence.run();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPortButtons(true);
					}
				});
			}
		}.start();
	}

	private void setPortButtons(boolean enabled) {
		open.setEnabled(enabled);
		send.setEnabled(enabled);
		read.setEnabled(enabled);
		write.setEnabled(enabled);
	}

	/**
	 * Runs on the thread that calls it, which is runRadio's thread. With inWorkStatus (5000 ms) and
	 * backWorkStatus (5000 ms), the sleeps total about 13.6 s. The 3000 ms pause after "+++" comes
	 * before any AT command is sent.
	 */
	private void getRadio() {
		inWorkStatus();
		SendMag("+++");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SendMag("AT&V" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SendMag("AT&W" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SendMag("ATA" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		backWorkStatus();
	}

	/**
	 * Same framing and pauses as getRadio; dt goes in twice, so dt "5" sends "ATP0=0 5 5\r\n", and
	 * the sleeps total about 13.8 s.
	 */
	private void setRadio(String dt) {
		inWorkStatus();
		SendMag("+++");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SendMag("ATP0=0" + " " + dt + " " + dt + "\r\n");
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("ATS186=1" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("AT&W" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("ATA" + "\r\n");
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		backWorkStatus();
	}

	/**
	 * On the "APPOLO" model, "1" is written to the control file at once, the data 10 ms later and
	 * "0" at 20 ms, both through handler on the main thread; other models write straight away on
	 * the calling thread.
	 */
	private void SendMag(String mag) {
		final byte[] mBuffer = mag.getBytes();
		if (phoneModle.equals("APPOLO")) {
			writeFile("1");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mOutputStream.write(mBuffer);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 10);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeFile("0");
				}
			}, 20);
		} else {
			try {
				mOutputStream.write(mBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * As SendMag, but "\r\n" is appended when isEnter holds, so "AT" becomes "AT\r\n".
	 */
	private void SendMagTo(String meg) {
		String dt = meg;
		if (isEnter) {
			dt = dt + "\r\n";
		}
		final byte[] mBuffer = dt.getBytes();
		if (phoneModle.equals("APPOLO")) {
			writeFile("1");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mOutputStream.write(mBuffer);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 10);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeFile("0");
				}
			}, 20);
		} else {
			try {
				mOutputStream.write(mBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	FileOutputStream fos;

	/**
	 * 保存数据到本地路径
	 */

	private void SaveFile(StringBuffer sb) {

		// Nothing is written unless external storage is mounted; sb is appended to the file with
		// the same name, so what was recorded there stays.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 外部存储是否已挂载
			try { // 建立文件输出流
				FileOutputStream fos = new FileOutputStream(dir + "/" + this.fileName, true);
				fos.write(sb.toString().getBytes());
				fos.close();
				MyToast.makeText(MainActivity.this, "文件已保存");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Throws InvalidParameterException for an empty path or a baud of -1; an existing port is
	 * returned without checking its path or baud.
	 */
	public SerialPort getSerialPort(String path, int baudrate) throws SecurityException, IOException,
			InvalidParameterException {
		if (mSerialPort == null) {
			if (path.length() == 0 || baudrate == -1) {
				throw new InvalidParameterException();
			}
			mSerialPort = new SerialPort(new File(path), baudrate, 0);
		}

		return mSerialPort;
	}

	/**
	 * Three commands with pauses of 500, 500 and 4000 ms; both radio sequences call it before
	 * "+++", and backWorkStatus sends the closing list at the end.
	 */
	private void inWorkStatus() {
		SendMag("SET UART CONFIG" + "\r\n");
		try {
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("CONCOM15" + "\r\n");
		try {
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("SAVE LIST" + "\r\n");
		try {
			Thread.sleep(4000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Four commands with pauses of 1000, 1000, 1000 and 2000 ms, sent after the AT commands.
	 */
	private void backWorkStatus() {
		SendMag("SET UART CONFIG" + "\r\n");
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("CONCOM12" + "\r\n");
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("CONCOM35" + "\r\n");
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SendMag("SAVE LIST" + "\r\n");
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens, writes and closes the control file on each call; a failure is only logged, and the
	 * data write goes ahead anyway.
	 */
	private void writeFile(String value) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
					"/sys/class/misc/sunxi-gps/rf-ctrl/max485_state")));
			writer.write(value);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
