/*
 * Applies worker-task results to its ResUpdater on the handler's thread: code 1 shows a network
 * error, 5 chains the check into a download, 6 records the download and notifies the listener, and
 * 40 updates progress.
 */
package com.baidu.extra;

import android.os.Handler;
import android.os.Message;

import com.baidu.extra.bdt.fzlmn.R;

/**
 * asyn thread handler
 */
class TaskHandler extends Handler {

	final ResUpdater owner;
	
	TaskHandler(ResUpdater updater){
		this.owner = updater;
	}

	@Override
	public void handleMessage(Message msg) {
		// Null for code 1, which onMessage sends as an empty message and which reads no payload.
		String[] result = (String[]) msg.obj;
		switch (msg.what) {
		case 1: // 网络连接错误
			owner.dismissProgress();
			owner.showAlert(R.drawable.icon, R.string.app_name,
					R.string.dialog_network_error, 0,
					R.string.dialog_confirm);
			break;
		case 5: // 检查结果
			owner.checkTask = null;
			owner.dismissProgress();
			// Index 1 of the check result is the download address and index 4 the check code.
			owner.startDownload(result[1], result[4]);
			break;
		case 6: // 下载结果
			owner.downloadTask = null;
			owner.dismissProgress();
			// In a download result, index 0 equal to "true" marks success and index 1 holds the
			// apk path.
			if (result[0].equals("true")) {
				// 下载成功
				owner.downloaded = true;
				owner.apkPath = result[1];
				if (owner.listener != null) {
					owner.listener.onFinish(owner);
				}
			} else {
				// 下载失败
				owner.showAlert(R.drawable.inputmethod,
						R.string.app_name,
						R.string.dialog_download_fail,
						R.string.dialog_confirm, 0);
			}
			break;
		case 40: // 下载进度
			owner.setProgress(Integer.parseInt(result[0]));
		}
	}
}
