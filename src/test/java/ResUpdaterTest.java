/*
 * Runs the install button's check-and-download flow against a local HTTP server from UpdateServer.
 * The server serves a package written to a temporary folder and reports version 36. Each test
 * clicks install on a fresh launch and lets Launch.settle pump the main looper while the worker
 * threads run. It then inspects the alert, toast or started installer intent. The server binds a
 * fixed port and is stopped after each test, so the next test can bind it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.baidu.extra.ResInstallActivity;
import com.baidu.extra.bdt.fzlmn.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResUpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private File serve(String content) throws Exception {
		File apk = folder.newFile("ime.apk");
		Files.write(apk.toPath(), content.getBytes());
		// The check reply's MD5 is computed from this content, so downloading the same file passes
		// the check.
		server = UpdateServer.start(apk, "36");
		return apk;
	}

	private static ResInstallActivity clickInstall() {
		ResInstallActivity activity = Launch.start().get();
		activity.findViewById(R.id.confirm).performClick();
		return activity;
	}

	private static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails the test unless the latest dialog is an AlertDialog that is showing.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static void assertInstallerStartedOn(ResInstallActivity activity, File served) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File saved = new File(intent.getData().getPath());
		// The installer must receive the file saved in app-private storage, byte-for-byte equal to
		// the served content and readable by others, since another app installs it.
		assertEquals(new File(activity.getFilesDir(), "fzlmn_ime.apk"), saved);
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
		assertTrue(Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OTHERS_READ));
	}

	@Test
	public void installButtonChecksDownloadsAndStartsTheInstaller() throws Exception {
		File apk = serve("package bytes");
		ResInstallActivity activity = clickInstall();
		Launch.settle();
		assertInstallerStartedOn(activity, apk);
	}

	@Test
	public void unreachableServerShowsNetworkError() throws Exception {
		// No server is started here, so the check request fails and the app shows the network
		// error.
		clickInstall();
		Launch.settle();
		assertEquals(ResInstallActivityTest.string(R.string.dialog_network_error), alertMessage());
	}

	@Test
	public void badDownloadIsRemovedAndConfirmChecksAgain() throws Exception {
		serve("package bytes");
		// 检查应答的校验码来自所服务的文件，下载却给出别的内容
		server.removeContext("/ime.apk");
		server.createContext("/ime.apk", exchange -> UpdateServer.send(exchange, "other bytes".getBytes()));
		ResInstallActivity activity = clickInstall();
		Launch.settle();
		assertEquals(ResInstallActivityTest.string(R.string.dialog_download_fail), alertMessage());
		// The mismatched download is deleted and no installer is started.
		assertFalse(new File(activity.getFilesDir(), "fzlmn_ime.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 确定再检查、下载一次，又失败，显示新的提示
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.settle();
		// A different dialog shows that the retry really ran, rather than the old alert still
		// being shown.
		assertNotSame(alert, ShadowDialog.getLatestDialog());
		assertEquals(ResInstallActivityTest.string(R.string.dialog_download_fail), alertMessage());
	}

	@Test
	public void cancelStopsTheTasks() throws Exception {
		serve("package bytes");
		ResInstallActivity activity = clickInstall();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ResInstallActivityTest.string(R.string.toast_download_cancel), ShadowToast.getTextOfLatestToast());
		// The pause gives the worker threads time to finish and post results. After the cancel,
		// none of those results may show a dialog or start the installer.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// 检查可能先于取消完成并换上下载的进度框，取消后哪个都不再显示
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

}
