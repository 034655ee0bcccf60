/*
 * Drives the app under Robolectric the way a launcher would and prints what the user sees. start
 * mounts external storage, launches ResInstallActivity with a MAIN/LAUNCHER intent, runs it
 * through setup and gives it window focus. The test prints the hint and button texts and clicks
 * the button. settle then pumps the main looper until no progress dialog shows, and the test
 * prints the latest alert, toast and started activity. Pausing and stopping last prints what
 * leaving does: notification 1001 and any further started intent. The other test classes reuse
 * start, settle and text.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.extra.ResInstallActivity;
import com.baidu.extra.bdt.fzlmn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动：Robolectric 是宿主，这里只做宿主的那部分。SD 卡已挂载，像启动器那样启动 ResInstallActivity，
 * 给它窗口焦点，打印界面；点一次按钮，让主线程跑到任务结束，打印应用显示的内容；然后离开，打印通知或启动的 intent。
 * 运行：mvn -q test -Dtest=Launch（先启动 stubs/UpdateServer.java）
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** 像启动器那样启动并给窗口焦点 */
	static ActivityController<ResInstallActivity> start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ResInstallActivity.class.getName());
		ActivityController<ResInstallActivity> controller = Robolectric
				.buildActivity(ResInstallActivity.class, intent).setup();
		// windowFocusChanged returns the same controller, so callers can still pause and stop the
		// activity later.
		return controller.windowFocusChanged(true);
	}

	/** 让主线程运行，直到没有进度对话框（最多 30 秒） */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// The loop always idles at least once, sleeping 20 ms first so worker threads can post
		// their results. It ends as soon as the latest dialog is not a showing ProgressDialog, and
		// after 30 seconds in any case.
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(ResInstallActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String describe(Intent intent) {
		// An intent without data or type prints those parts as null.
		return intent == null ? "none" : intent.getAction() + " " + intent.getData() + " " + intent.getType();
	}

	@Test
	public void launch() throws Exception {
		ActivityController<ResInstallActivity> controller = start();
		ResInstallActivity activity = controller.get();
		System.out.println("res_hint: " + text(activity, R.id.res_hint));
		System.out.println("ime_hint: " + text(activity, R.id.ime_hint));
		System.out.println("button:   " + text(activity, R.id.confirm));

		activity.findViewById(R.id.confirm).performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog:   " + shadowOf((AlertDialog) dialog).getMessage());
		}
		System.out.println("toast:    " + ShadowToast.getTextOfLatestToast());
		System.out.println("started:  " + describe(shadowOf(activity).getNextStartedActivity()));

		controller.pause().stop();
		Notification notification = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
		System.out.println("left:     finishing=" + activity.isFinishing() + ", notification 1001: "
				+ (notification == null ? "none" : notification.tickerText));
		System.out.println("started:  " + describe(shadowOf(activity).getNextStartedActivity()));
	}

}
