/*
 * Base for the loader and the updater: it holds the context and an optional finish listener,
 * defines the external theme and skin folders, and leaves isSuccess to subclasses.
 */
package com.baidu.extra;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class ResourceTask {

	/**
	 * 结束事件监听者，一些方式启动的任务可能没有listener所以要做null判断
	 */
	protected FinishListener listener;

	/**
	 * 上下文，在android中一定要通过这个来做各种操作
	 */
	protected Context context;
	
	/**
	 * 应用主题文件夹路径，应用和系统重启不消失
	 */
	protected static final String themeDir = Environment.getExternalStorageDirectory().getPath()
			+ "/baidu/ime/theme/";

	/**
	 * 皮肤文件夹路径，应用和系统重启不消失
	 */
	protected static final String skinDir = Environment.getExternalStorageDirectory().getPath()
			+ "/baidu/ime/skins/";

	public ResourceTask(Context context, FinishListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * 确保主题和皮肤文件夹存在，false表示SD卡不可用
	 */
	public static boolean ensureDirectories(){
		boolean sdCardEnable = false;
		File dir;
		// Folders are created only when external storage is mounted; the mkdirs results are not
		// consulted, so true reports only that storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dir = new File(skinDir);
			if (!dir.exists()) {
				// 如果文件夹不存在，则建立新文件夹 
				dir.mkdirs();
			}
			dir = new File(themeDir);
			if (!dir.exists()) {
				// 如果文件夹不存在，则建立新文件夹 
				dir.mkdirs();
			}
			sdCardEnable = true;
		}
		return sdCardEnable;
	}
	
	/**
	 * 返回任务是否成功
	 */
	public abstract boolean isSuccess();

}
