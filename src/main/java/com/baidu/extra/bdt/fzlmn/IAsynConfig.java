package com.baidu.extra.bdt.fzlmn;

/**
 * 可控制的后台任务
 */
public interface IAsynConfig {

	/**
	 * 在自己的线程中开始
	 */
	public void start();

	/**
	 * 取消任务，之后不再报告任何消息
	 * @param interrupt 是否中断正在运行的线程
	 */
	public void cancel(boolean interrupt);

	/**
	 * 是否报告进度
	 */
	public void setReportProgress(boolean report);

}
