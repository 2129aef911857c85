/*
 * Shows a custom-layout toast and drops a repeat of the same text that comes within 2 seconds of
 * the last one shown. The last message and its time are static, so the check spans all instances.
 * A Timer drives each shown toast. A repeating task shows it at once, and a second task one second
 * later cancels both the toast and the timer, so the 3-second repeat never fires.
 */
package cn.welronex.ComSerial.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.welronex.ComSerial.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyToast {
	private Toast mToast = null;
	private TextView textView;
	private Timer timer;
	private static long onExitTime;
	private static String oldmsg; // 原有信息
	private MyToast(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_my,
				null);
		textView = view.findViewById(R.id.txt_toast);
		textView.setText(msg);
		 timer=new Timer();
		
		if (!(msg.equals(oldmsg))) { // 当显示的内容不一样时，即断定为不是同一个Toast
			onExitTime = System.currentTimeMillis();
			mToast = new Toast(context);
			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setView(view);
		} else { // 显示内容一样时，判断时间间隔，如与上一个Toast间隔时间大于2s，重新显示
			// Example: the same text 1500 ms later returns with mToast left null. At 2500 ms it is
			// shown again and the clock restarts.
			if ((System.currentTimeMillis() - onExitTime) > 2000) {
				mToast = new Toast(context);
				mToast.setDuration(Toast.LENGTH_LONG);
				mToast.setView(view);
				onExitTime = System.currentTimeMillis();
			} else { // 2s内相同的信息不再显示
				timer.cancel();
				return;
			}
		}
		timer.schedule(new TimerTask() {		
			@Override
			public void run() {
				mToast.show();				
			}
		}, 0,3000);
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				mToast.cancel();
				timer.cancel();
			}
		},1000);
		// Reached only when a toast was scheduled, so a suppressed duplicate leaves oldmsg and
		// onExitTime as they were.
		oldmsg = msg;
	}

	public static MyToast makeText(Context context, String msg) {
		return new MyToast(context, msg);
	}

	/**
	 * 设定Toast显示的位置
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		// mToast is null when a duplicate was suppressed, so this call then does nothing.
		if (mToast != null)
			mToast.setGravity(gravity, xOffset, yOffset);
	}

}
