/*
 * Guides the user through installing a bundled theme or skin and then getting the target input
 * method installed, enabled and made the default. onCreate copies the assets through a ResLoader.
 * Each time the window regains focus, checkImeState is read again and mapped onto the state field,
 * which decides what the single confirm button does in onClick. A ResUpdater checks for and
 * downloads the input-method package and reports back through onFinish, which opens the package
 * installer. The launching flag marks departures the activity started itself, so onStop does not
 * finish it; when it does finish, it either posts a reminder notification or opens the default
 * resource.
 */
package com.baidu.extra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.extra.bdt.fzlmn.AppConfig;
import com.baidu.extra.bdt.fzlmn.R;

import java.io.File;
import java.util.List;

public class ResInstallActivity extends Activity implements View.OnClickListener, FinishListener {

	/**
	 * Starts at 0, which onClick ignores, until onWindowFocusChanged or a failed install in
	 * onCreate sets a real action.
	 */
	private int state = 0; // 安装/更新-1,启用-2,选择-3,结束-4
	private ResUpdater updater;
	private ResLoader loader;
	// 资源安装
	private TextView resHintView;
	
	// 输入法启用
	private TextView imeHintView;
	private Button confirmButton;
	// 是否本程序启动的其它
	private boolean launching = false;

	/**
	 * 返回输入法相关状态，第三方杀死输入法或输入法退出时状态的影响
	 */
	public static final int checkImeState(Context context) {
		// Codes build up in order: 1 not installed, 2 version code below 30, 3 installed but not
		// in the enabled list, 4 enabled but the default is another method or unset, 5 it is the
		// default; any exception gives 0. For example, version 40, enabled, with another default
		// method, gives 4.
		int ret = 1; // 表示未安装
		try {
			int version = checkLocalVersion(context);
			if (version > 0) {
				// 表示已安装，检查版本
				if (version < 30) { // 小于最低版本限制
					ret = 2; // 需要更新输入法
				} else { // 检查是否在输入法列表中
					InputMethodManager inputMethodManager = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					List<InputMethodInfo> inputMethodInfos = inputMethodManager
							.getEnabledInputMethodList();
					int size = inputMethodInfos.size();
					boolean contained = false;
					// The loop stops at the first enabled entry with the matching package name.
					for (int i = 0; i < size && !contained; i++) {
						if ("com.baidu.input".equals(inputMethodInfos.get(i)
								.getPackageName())) {
							contained = true;
						}
					}
					if (!contained) { // 不在输入法列表中
						ret = 3; // 需要打开输入法
					} else { // 已安装，可用，在输入法列表中
						// 判断是否已经是当前输入法
						String defaultImi = Settings.Secure.getString(context
								.getContentResolver(),
								Settings.Secure.DEFAULT_INPUT_METHOD);
						// A missing default setting is treated like another method being selected,
						// so the user is still asked to pick.
						if (defaultImi == null) {
							ret = 4; // 通知选择输入法或者用户按了返回键
						} else if (defaultImi.equals("com.baidu.input/.ImeService")) {
							ret = 5; // 实际已更换输入法后
						} else {
							ret = 4; // 输入法选择其他第三方输入法
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0; // 出错是无法判断的情况
		}
		return ret;
	}

	/**
	 * 返回百度输入法的版本号，-1表示找不到百度输入法
	 */
	public static final int checkLocalVersion(Context context) {
		// Stays -1 when no installed package matches; checkImeState treats any value up to 0 as
		// not installed.
		int ret = -1;
		
		List<PackageInfo> infoList = context.getPackageManager()
				.getInstalledPackages(
						PackageManager.GET_SERVICES);
		PackageInfo info;
		for (int i = 0; i < infoList.size(); i++) {
			info = infoList.get(i);
			if ("com.baidu.input".equalsIgnoreCase(info.packageName)) {
				ret = info.versionCode;
				// Setting i to the list size ends the loop after the first match.
				i = infoList.size();
			}
		}
		return ret;
	}

	/**
	 * 主界面按钮被点击的监听事件
	 */
	@Override
	public void onClick(View view) {
		// Each case runs the action prepared by the last focus change; once the user comes back,
		// the next onWindowFocusChanged reads the state again.
		switch (state) {
		case 0: // 捕获出错可能
			break;
		case 1: // 安装/更新
			if (updater.isAvailable()) {
				updater.checkUpdate();
			}
			break;
		case 2: // 启用输入法
			try {
				// Set before leaving so that onStop does not finish the activity while the
				// settings screen is on top.
				launching = true;
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent);
				Toast.makeText(this, getString(R.string.toast_open),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			break;
		case 3: // 输入法选择
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
				Toast.makeText(this, getString(R.string.toast_use),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			break;
		case 4: // 结束
			finish();
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// AppConfig is set up before the updater is built, because ResUpdater builds its apk path
		// from AppConfig.params.
		AppConfig.loadResources(this.getResources());
		AppConfig.init(this);

		this.setContentView(R.layout.content);
		resHintView = findViewById(R.id.res_hint);
		imeHintView = findViewById(R.id.ime_hint);
		confirmButton = findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);

		updater = new ResUpdater(this, this);
		loader = new ResLoader(this, null);
		// The theme and skin folders must exist before install copies files into them; without
		// mounted external storage the activity closes.
		if (!ResourceTask.ensureDirectories()) {
			// 应该先解决SD卡问题
			Toast.makeText(this, getString(R.string.toast_need_sdcard),
					Toast.LENGTH_LONG).show();
			finish();
		}
		if(!loader.hasItems()) {
			Toast.makeText(this, getString(R.string.toast_load_fail),
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Copies every listed asset and sets isSuccess; the loader was built without a
			// listener, so onFinish is not called for it.
			loader.install();
			resHintView.setText(loader.getDefaultName() + loader.getTypeName());
			if (!loader.isSuccess()) {
				// 安装失败
				confirmButton.setText(R.string.bt_retry);
				// After a failed install the button only closes the activity, and
				// onWindowFocusChanged leaves this state alone because the loader reports failure.
				state = 4;
			}
		}
	}

	/**
	 * 安装包下载完成时
	 */
	@Override
	public void onFinish(ResourceTask task) {
		// Only the updater reports here; a successful download with a path is handed to the
		// package installer, with launching set so onStop keeps the activity.
		if(task instanceof ResUpdater) {
			String path = ((ResUpdater) task).getApkPath(); 
			System.out.println("#" + path);
			if(task.isSuccess() && path != null) {
				launching = true;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back leaves the button, or moving away (which onStop turns into finish), as
		// the ways out.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onStart() {
		super.onStart();
		// Coming back clears launching, so a later stop not started here finishes the activity;
		// the reminder posted by onStop under the same id 1001 is removed.
		launching = false;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);
	}

	/**
	 * activity关闭后资源收尾
	 */
	@Override
	protected final void onStop() {
		super.onStop();
		// Any running check or download is cancelled on every stop, including stops caused by the
		// settings screen or the installer.
		if (updater != null) {
			updater.cancel();
		}
		if (loader != null) {
			loader.reset();
		}
		// Any stop not started by this activity finishes it, so the isFinishing branch below runs
		// for it too.
		if (!isFinishing() && !launching) {
			// 防止用户无意中离开而控制返回
			finish();
		}
		// On a real close, if the input method is not yet the default, a notification reopens this
		// activity; otherwise, after a successful install and with version code at least 36, the
		// default resource is opened.
		if (isFinishing()) {
			// 真正要关闭
			if (checkImeState(this) != 5) {
				// 如果输入法尚未成为当前输入法，显示提示
				Intent intent = new Intent(this, ResInstallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new Notification(
						R.drawable.icon,
						getString(R.string.ime_notification),
						System.currentTimeMillis());
				notification.setLatestEventInfo(this,
						getString(R.string.ime_name),
						getString(R.string.ime_notification), pendingIntent);
				// Auto-cancel removes the notification once the user taps it.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(1001, notification);
			} else if(loader.isSuccess() && checkLocalVersion(this) >= 36){
				loader.openDefault();
			}
		}
	}
	
	/**
	 * 获得焦点时根据输入法状态更新界面
	 */
	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only after a successful install, so a failed install keeps the state 4 set in
		// onCreate.
		if (hasFocus && loader.isSuccess()) {
			// 显示主对话框，根据输入法状态修改文字和下一环节状态
			int ime_state = checkImeState(this);
			// States 3 to 5 mean the package is installed at an accepted version, so the
			// downloaded apk is no longer needed.
			if(ime_state > 2){
				// 输入法已安装，删除下载的安装包
				updater.deleteApk();
			}
			switch (ime_state) {
			case 0:// 无法判断输入法状态
				// When the state can't be judged, the button closes the activity and the hint
				// texts are left unchanged.
				state = 4;
				break;
			case 1:// 输入法未安装
				state = 1;
				imeHintView.setText(R.string.hint_need_install);
				confirmButton.setText(R.string.bt_install);
				break;
			case 2:// 输入法版本太低
				state = 1;
				imeHintView.setText(R.string.hint_need_update);
				confirmButton.setText(R.string.bt_update);
				break;
			case 3:// 输入法在系统中但未启用
				state = 2;
				imeHintView.setText(R.string.hint_need_open);
				confirmButton.setText(R.string.bt_open);
				break;
			case 4:// 输入法已安装启用但未成为当前输入法
				state = 3;
				imeHintView.setText(R.string.hint_need_use);
				confirmButton.setText(R.string.bt_use);
				break;
			case 5:// 系统当前输入法使用百度输入法
				state = 4;
				// The placeholder in the success text is replaced by the theme or skin type name.
				imeHintView.setText(getString(R.string.hint_success).replace("##$$##", loader.getTypeName()));
				confirmButton.setText(R.string.bt_try);
				break;
			default:
				break;
			}
		}
	}

}
