package com.baidu.extra;

/**
 * 任务完成时对调用者的回调函数，调用者应该一级一级地申明这个接口
 */
public interface FinishListener {
	
	/**
	 * 当任务结束时尝试调用
	 * @param resourceTask 结束的任务
	 */
	public void onFinish(ResourceTask resourceTask);

}
