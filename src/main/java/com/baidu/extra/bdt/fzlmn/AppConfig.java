/*
 * Holds app parameters as a static array read from the params string-array resource; params stays
 * null until loadResources runs.
 */
package com.baidu.extra.bdt.fzlmn;

import android.content.Context;
import android.content.res.Resources;

/**
 * 应用配置，参数从资源中读取
 */
public class AppConfig {

	/**
	 * 应用参数，params[0] 是下载安装包文件名用的简称
	 */
	public static String[] params;

	/**
	 * 从资源中读取参数
	 */
	public static void loadResources(Resources resources) {
		params = resources.getStringArray(R.array.params);
	}

	/**
	 * 初始化，当前无需额外操作
	 */
	public static void init(Context context) {}

}
