/*
 * Runs an update check on its own thread: run reads the reply from url line by line, trims each
 * line, and reports all fields once as message 5. It reports null instead when the request throws
 * or fewer than five lines arrive. DownloadTask reuses open, report and the cancelled flag.
 * Because report and cancel share one lock, no message reaches the listener once cancel has
 * returned.
 */
package com.baidu.extra.bdt.fzlmn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 检查更新：在自己的线程中请求 url，应答一行一个字段，按顺序报告为 onMessage(5, 字段)；
 * 至少五个字段（1 为安装包地址，4 为校验码），请求失败或字段不足时报告 null
 */
public class CheckTask implements IAsynConfig, Runnable {

	protected final IAsynThreadListener listener;
	protected final Context context;
	protected final String url;
	/**
	 * Only DownloadTask reads this; the check itself never reports progress.
	 */
	protected boolean reportProgress = false;
	private boolean cancelled = false;
	private Thread thread;

	public CheckTask(IAsynThreadListener listener, Context context, String url) {
		this.listener = listener;
		this.context = context;
		this.url = url;
	}

	@Override
	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public synchronized void cancel(boolean interrupt) {
		cancelled = true;
		if (interrupt && thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void setReportProgress(boolean report) {
		this.reportProgress = report;
	}

	protected synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * 取消后不再报告
	 */
	protected synchronized void report(int arg, String[] dataArray) {
		if (!cancelled) {
			listener.onMessage(arg, dataArray);
		}
	}

	protected HttpURLConnection open() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		return connection;
	}

	@Override
	public void run() {
		ArrayList fields = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					open().getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				fields.add(line.trim());
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Lines read before a failure are dropped, so an IOException always ends in a null
			// report, never a partial one.
			fields.clear();
		}
		if (fields.size() < 5) {
			report(5, null);
		} else {
			report(5, (String[]) fields.toArray(new String[fields.size()]));
		}
	}

}
