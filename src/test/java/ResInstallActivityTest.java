/*
 * Checks ResInstallActivity on the Robolectric host. It covers copying the theme asset into the
 * theme folder, the hint and button that follow the input method's state, and what the button and
 * leaving the screen start. It also checks that a downloaded package is removed. ime sets that
 * state through the shadow package manager, the input method manager and secure settings. Each new
 * state is observed through a fresh Launch.start, and a state set earlier in a test still holds
 * for later launches in the same test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.baidu.extra.ResInstallActivity;
import com.baidu.extra.ResourceTask;
import com.baidu.extra.bdt.fzlmn.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResInstallActivityTest {

	/** 主题文件夹在 ResourceTask 加载时定下，测试从子类读它 */
	static class Dirs extends ResourceTask {
		Dirs() { super(null, null); }
		public boolean isSuccess() { return false; }
		static File theme() { return new File(themeDir); }
	}

	/** 在宿主上设置输入法状态：版本（0 为未安装）、是否启用、是否默认 */
	static void ime(int version, boolean enabled, boolean chosen) {
		Application app = RuntimeEnvironment.getApplication();
		// A version of 0 or below installs nothing, so the package stays absent.
		if (version > 0) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.baidu.input";
			info.versionCode = version;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = "com.baidu.input";
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		if (enabled) {
			shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
					.setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo(
							"com.baidu.input", "com.baidu.input.ImeService", "ime", null)));
		}
		if (chosen) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
					"com.baidu.input/.ImeService");
		}
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void assertScreen(ResInstallActivity activity, String hint, int button) {
		assertEquals(hint, Launch.text(activity, R.id.ime_hint));
		assertEquals(string(button), Launch.text(activity, R.id.confirm));
	}

	@Test
	public void launchInstallsThemesAndChecksTheSdCard() throws Exception {
		// The theme file is deleted first, so the launch has to copy it fresh from the asset.
		File theme = new File(Dirs.theme(), "fzlmn.bdt");
		theme.delete();
		ResInstallActivity activity = Launch.start().get();
		byte[] asset;
		try (InputStream in = activity.getAssets().open("fzlmn.bdt")) {
			asset = in.readAllBytes();
		}
		assertArrayEquals(asset, Files.readAllBytes(theme.toPath()));
		assertEquals("蜂之恋" + string(R.string.theme), Launch.text(activity, R.id.res_hint));

		// 已有的文件保留，安装仍算成功
		Files.write(theme.toPath(), "old".getBytes());
		activity = Launch.start().get();
		assertEquals("old", new String(Files.readAllBytes(theme.toPath())));
		assertScreen(activity, string(R.string.hint_need_install), R.string.bt_install);

		// 拷贝失败：按钮只能关闭
		theme.delete();
		// Replacing the theme folder with a plain file makes the copy fail. The finally block
		// deletes that file again, so later launches can create the folder.
		File dir = Dirs.theme();
		dir.delete();
		assertTrue(dir.createNewFile());
		try {
			activity = Launch.start().get();
			assertEquals(string(R.string.bt_retry), Launch.text(activity, R.id.confirm));
			activity.findViewById(R.id.confirm).performClick();
			assertTrue(activity.isFinishing());
		} finally {
			dir.delete();
		}

		// 没有 SD 卡
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Built without the launcher intent or window focus; with the card removed, the activity
		// still shows the SD card toast and finishes.
		activity = Robolectric.buildActivity(ResInstallActivity.class).setup().get();
		assertEquals(string(R.string.toast_need_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenFollowsImeState() {
		// With nothing installed the screen asks for an install. Version 29 asks for an update,
		// while 30 moves on to open, so 30 is the lowest version these asserts accept. After that,
		// enabling the input method and making it the default lead to use and then try.
		assertScreen(Launch.start().get(), string(R.string.hint_need_install), R.string.bt_install);
		ime(29, false, false);
		assertScreen(Launch.start().get(), string(R.string.hint_need_update), R.string.bt_update);
		ime(30, false, false);
		assertScreen(Launch.start().get(), string(R.string.hint_need_open), R.string.bt_open);
		ime(30, true, false);
		assertScreen(Launch.start().get(), string(R.string.hint_need_use), R.string.bt_use);
		ime(30, true, true);
		assertScreen(Launch.start().get(), "设置完成，可以使用主题了", R.string.bt_try);
	}

	@Test
	public void buttonOpensSettingsOrPicker() {
		// Version 35, installed but not enabled, makes the button open the input method settings.
		ime(35, false, false);
		ActivityController<ResInstallActivity> controller = Launch.start();
		ResInstallActivity activity = controller.get();
		activity.findViewById(R.id.confirm).performClick();
		assertEquals("android.settings.INPUT_METHOD_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(string(R.string.toast_open), ShadowToast.getTextOfLatestToast());
		// 本程序启动的设置界面不结束它
		controller.pause().stop();
		assertFalse(activity.isFinishing());

		ime(35, true, false);
		activity = Launch.start().get();
		activity.findViewById(R.id.confirm).performClick();
		assertEquals(string(R.string.toast_use), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingRemindsOrOpensTheDefaultTheme() {
		ActivityController<ResInstallActivity> controller = Launch.start();
		ResInstallActivity activity = controller.get();
		// Back is consumed: it returns true and does not finish. Only stopping finishes the
		// activity and posts notification 1001, and the next launch cancels it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		controller.pause().stop();
		assertTrue(activity.isFinishing());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1001));
		Launch.start();
		assertNull(shadowOf(notifications).getNotification(1001));

		ime(36, true, true);
		controller = Launch.start();
		controller.pause().stop();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(new File(Dirs.theme(), "fzlmn.bdt").getPath(), intent.getData().getPath());
		assertEquals("*/bdt", intent.getType());
	}

	@Test
	public void downloadedPackageIsRemovedOnceInstalled() throws Exception {
		// A leftover fzlmn_ime.apk survives while the input method is absent. It is deleted on the
		// first launch after version 35 is installed.
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fzlmn_ime.apk");
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		Launch.start();
		assertTrue(apk.exists());
		ime(35, false, false);
		Launch.start();
		assertFalse(apk.exists());
	}

}
