/*
 * Holds the file and display name of one resource entry; isValid requires both to be non-null and
 * non-empty.
 */
package com.baidu.extra;

/**
 * 一条资源记录
 */
class ResItem {

	/**
	 * 所属的加载器
	 */
	final ResLoader loader;

	ResItem(ResLoader loader) {
		this.loader = loader;
	}

	/**
	 * 文件名
	 */
	String file;

	/**
	 * 资源名称
	 */
	String name;

	final boolean isValid() {
		return file != null && !file.equals("") && name != null
				&& !name.equals("");
	}

}
