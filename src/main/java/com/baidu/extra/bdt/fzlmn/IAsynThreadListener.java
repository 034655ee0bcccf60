package com.baidu.extra.bdt.fzlmn;

/**
 * 后台线程向调用者报告结果和进度
 */
public interface IAsynThreadListener {

	/**
	 * @param arg 消息类型：5 检查结果，6 下载结果，40 下载进度
	 * @param dataArray 数据，null 表示失败
	 */
	public void onMessage(int arg, String[] dataArray);

}
