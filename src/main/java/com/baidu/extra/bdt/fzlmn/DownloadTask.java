/*
 * Saves the content of url to localFilePath on its own thread, writing and hashing each chunk of
 * up to 8 KB as it arrives. At the end it compares the MD5 hex digest with checkCode, ignoring
 * case. It reports the result and path as message 6, deletes the file on a mismatch, and reports
 * null on any exception.
 */
package com.baidu.extra.bdt.fzlmn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/**
 * 下载安装包：在自己的线程中把 url 的内容存到 localFilePath，报告进度 onMessage(40, {百分比})；
 * 结束时以 MD5 对照校验码，报告 onMessage(6, {"true" 或 "false", 文件路径})，不符时删除文件；
 * 连接失败报告 null
 */
public class DownloadTask extends CheckTask {

	private final String localFilePath;
	private final String checkCode;

	public DownloadTask(IAsynThreadListener listener, Context context,
			String remoteUrl, String localFilePath, String checkCode) {
		super(listener, context, remoteUrl);
		this.localFilePath = localFilePath;
		this.checkCode = checkCode;
	}

	@Override
	public void run() {
		File file = new File(localFilePath);
		try {
			HttpURLConnection connection = open();
			InputStream in = connection.getInputStream();
			long total = connection.getContentLength();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int percent = -1;
			int count;
			// After cancel the loop stops between chunks, but the partial file still goes through
			// the check, and its report is dropped.
			while (!isCancelled() && (count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
				md5.update(buf, 0, count);
				done += count;
				// A progress message goes out only when the integer percent changes;
				// getContentLength gives -1 when the length is unknown, so no progress is shown
				// then. Example: 4096 of 8192 bytes gives 50.
				if (reportProgress && total > 0 && done * 100 / total != percent) {
					percent = (int) (done * 100 / total);
					report(40, new String[] { String.valueOf(percent) });
				}
			}
			out.close();
			in.close();
			// 安装器是另一个应用，文件要让它能读
			file.setReadable(true, false);
			// %032x keeps leading zeros, so a digest whose first byte is 0x0a still yields 32
			// characters.
			boolean valid = String.format("%032x", new BigInteger(1, md5.digest()))
					.equalsIgnoreCase(checkCode);
			if (!valid) {
				file.delete();
			}
			report(6, new String[] { String.valueOf(valid), localFilePath });
		} catch (Exception e) {
			e.printStackTrace();
			report(6, null);
		}
	}

}
