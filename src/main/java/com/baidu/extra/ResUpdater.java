/*
 * Drives the check-then-download flow for the input-method package, with a progress dialog for
 * each step. checkUpdate starts a CheckTask; worker tasks report through onMessage, which posts to
 * a TaskHandler so results are handled on the thread that created this updater. The handler chains
 * the check result into startDownload and records the download result before calling the listener.
 * Dialog buttons route back into onClick, where the negative button runs cancel, which stops both
 * tasks, drops pending messages and closes dialogs, and the positive button restarts the check.
 */
package com.baidu.extra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.extra.bdt.fzlmn.AppConfig;
import com.baidu.extra.bdt.fzlmn.CheckTask;
import com.baidu.extra.bdt.fzlmn.DownloadTask;
import com.baidu.extra.bdt.fzlmn.IAsynConfig;
import com.baidu.extra.bdt.fzlmn.IAsynThreadListener;
import com.baidu.extra.bdt.fzlmn.R;

import java.io.File;

/**
 * 管理后台下载
 * */
public class ResUpdater extends ResourceTask implements DialogInterface.OnClickListener,
		IAsynThreadListener {

	/**
	 * 正在进行的检查任务
	 */
	IAsynConfig checkTask;

	/**
	 * 正在进行的下载任务
	 */
	IAsynConfig downloadTask;

	/**
	 * 下载结果
	 */
	boolean downloaded = false;

	/**
	 * 下载的安装包路径
	 */
	String apkPath = null;

	/**
	 * 当前是否显示进度
	 */
	private boolean determinate;

	/**
	 * Created together with the updater, so it is bound to the creating thread's looper and every
	 * result message is handled there.
	 */
	private Handler handler = new TaskHandler(this);

	/**
	 * 警告信息对话框
	 */
	private AlertDialog alertDialog;

	/**
	 * 进度对话框
	 */
	private ProgressDialog progressDialog;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param listener
	 *            监听线程完成情况的监听器
	 */
	public ResUpdater(Context context, FinishListener listener) {
		super(context, listener);
	}

	/**
	 * 根据URL和检查结果开始下载
	 * 
	 * @param remoteUrl
	 *            包的URL
	 * @param checkCode
	 *            下载的包对应的校验码
	 */
	void startDownload(String remoteUrl, String checkCode) {
		showProgress(R.drawable.inputmethod, R.string.app_name,
				R.string.dialog_downloading, true);
		// A download still running is cancelled before a new one replaces it.
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		// Must match the path built in deleteApk, or the downloaded file would not be removed.
		String localFilePath = context.getFilesDir().getPath()
				+ File.separatorChar + AppConfig.params[0] + "_ime.apk";
		downloadTask = new DownloadTask(this, context, remoteUrl, localFilePath, checkCode);
		// Progress reports pair with the determinate dialog shown above and arrive as message 40.
		downloadTask.setReportProgress(true);
		downloadTask.start();
	}

	/**
	 * 检查输入法更新
	 * 
	 * @param imeVer
	 *            本地输入法版本
	 */
	private void startCheck(int imeVer) {
		showProgress(R.drawable.inputmethod, R.string.app_name,
				R.string.dialog_checking, false);
		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
		StringBuffer urlSb = new StringBuffer(
				context.getString(R.string.url_check_soft));

		urlSb.append("?vercode=");
		// A negative version, meaning the package is absent, is sent as 0; for example,
		// checkLocalVersion returning -1 gives "?vercode=0".
		if (imeVer >= 0) {
			urlSb.append(imeVer);
		} else {
			urlSb.append(0);
		}
		checkTask = new CheckTask(this, context, urlSb.toString());

		checkTask.start();
	}


	protected final void setProgress(int progress) {
		// Ignored unless a determinate dialog is showing, so progress arriving during the check
		// phase is dropped.
		if (progressDialog != null && progressDialog.isShowing()
				&& determinate) {
			progressDialog.setProgress(progress);
		}
	}

	/**
	 * 显示警告信息
	 */
	protected final void showAlert(int iconId, int titleId, int messageId,
			int leftBtnId, int rightBtnId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(titleId);
		builder.setMessage(context.getString(messageId));
		builder.setIcon(iconId);

		// A zero id leaves that button out; the positive button restarts the check, and the
		// neutral one reaches onClick but matches no case, so it only closes the dialog.
		if (leftBtnId != 0) {
			builder.setPositiveButton(leftBtnId, this);
		}

		if (rightBtnId != 0) {
			builder.setNeutralButton(rightBtnId, this);
		}

		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}

	/**
	 * 显示进度信息
	 */
	protected final void showProgress(int iconId, int titleId, int messageId,
			boolean determinate) {
		// Its negative button routes to onClick, which cancels the whole flow.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(titleId);
		progressDialog.setMessage(context.getString(messageId));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				context.getString(R.string.dialog_cancel), this);
		progressDialog.setIcon(iconId);

		// Kept for setProgress, which updates only determinate dialogs.
		this.determinate = determinate;

		if (determinate) {
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgress(0);
		}
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * 向asyn thread发送消息
	 */
	@Override
	public void onMessage(int arg, String[] dataArray) {
		if (handler != null) {
			// Missing or empty data becomes message 1, the network-error case, whatever arg was.
			if (dataArray == null || dataArray.length == 0) {
				handler.sendEmptyMessage(1);
				return;
			}
			// arg becomes the message code and the array its payload.
			Message msg = handler.obtainMessage(arg, dataArray);
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean isSuccess() {
		return this.downloaded;
	}

	public void checkUpdate() {
		startCheck(ResInstallActivity.checkLocalVersion(this.context));
	}

	public boolean isAvailable() {
		return true;
	}

	public String getApkPath() {
		return apkPath;
	}

	/**
	 * 取消下载，如果发现任务正在进行中，那么直接取消下载
	 */
	public void cancel() {
		// A toast appears only for a task still referenced; the handler clears these references
		// when its results arrive.
		if (checkTask != null) {
			Toast.makeText(context,
					context.getString(R.string.toast_download_cancel),
					Toast.LENGTH_SHORT).show();
			checkTask.cancel(true);
			checkTask = null;
		}
		if (downloadTask != null) {
			Toast.makeText(context,
					context.getString(R.string.toast_download_cancel),
					Toast.LENGTH_SHORT).show();
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if (handler != null) {
			// Dropping queued messages keeps a late result from reopening dialogs after
			// cancelling.
			handler.removeCallbacksAndMessages(null);
		}
		this.dismissProgress();
		this.dismissAlert();
	}

	/**
	 * 输入法已安装后删除下载的安装包
	 * */
	public void deleteApk() {
		String localFilePath = context.getFilesDir().getPath()
				+ File.separatorChar + AppConfig.params[0] + "_ime.apk";
		File file = new File(localFilePath);
		// The result of delete is ignored, so a missing file is not an error.
		file.delete();
	}

	/**
	 * 关闭警告信息
	 */
	protected final void dismissAlert() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * 关闭进度信息
	 */
	protected final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			cancel();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			startCheck(ResInstallActivity
					.checkLocalVersion(this.context));
			break;
		}
	}
}
