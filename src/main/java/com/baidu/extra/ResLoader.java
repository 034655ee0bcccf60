/*
 * Reads the list of bundled themes or skins from the res.xml asset when constructed and copies
 * each listed file into the matching external folder. parseList sets resType, the default file
 * path and its type, and the item list. install then copies every item, builds a summary message,
 * sets the success flag and notifies the listener if one is set. getDefaultName and getTypeName
 * format the default entry for display, and openDefault asks the system to open that file,
 * installing again first when it is missing.
 */
package com.baidu.extra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.extra.bdt.fzlmn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResLoader extends ResourceTask {

	/**
	 * Null unless res.xml names a default; getDefaultName then returns null and openDefault does
	 * nothing.
	 */
	private String defaultPath;
	/**
	 * Set only together with defaultPath; it stays 0 without a default, so getTypeName then
	 * reports theme.
	 */
	private byte defaultType;

	private String resultMessage;
	private boolean success;

	/**
	 * 0 - theme; 1 - skin.
	 */
	private byte resType;

	/**
	 * 所有的主题或皮肤条目
	 */
	private ArrayList items;

	public ResLoader(Context context, FinishListener listener) {
		super(context, listener);
		this.success = false;
		// Filled once here; hasItems, install and getDefaultName all read this list.
		items = new ArrayList();
		parseList("res.xml", items);
	}

	/**
	 * 拷贝assets中的指定名称的主题或皮肤
	 * @param fileName 文件名
	 * @param type 资源类型
	 * @return 0 succ, -1 exist, -2 fail.
	 */
	private byte copyAsset(String fileName, byte type) {
		byte ret = 0;
		String folderName;
		// Type 0 selects themeDir and any other value skinDir.
		if (type == 0) {
			folderName = themeDir;
		} else {
			folderName = skinDir;
		}
		File file = new File(folderName + fileName);
		// An existing file is never overwritten, so a repeated install reports it as existing
		// instead of copying it again.
		if (file != null && file.exists()) {
			// 文件已经存在，忽略
			ret = -1;
		} else {
			try (InputStream in = context.getAssets().open(fileName);
					OutputStream out = new FileOutputStream(file)) {
				if (in != null && out != null) {
					// 写数据
					byte[] buf = new byte[in.available()];
					in.read(buf);
					out.write(buf);
				} else {
					ret = -2;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// 删除写了一半的文件，否则下次会被当作已存在
				file.delete();
				ret = -2;
			}

		}
		return ret;
	}

	/**
	 * 从名字为 listFile 的xml文件中读取所有的条目
	 * @param listFile xml文件名
	 * @param itemList 要保存条目的容器
	 * @return 条目的个数
	 */
	public int parseList(String listFile, ArrayList itemList) {
		if(itemList == null) {
			return 0;
		}
		// Cleared first so a repeated parse replaces the entries instead of adding to them.
		itemList.clear();
		try (InputStream inputStream = context.getAssets().open(listFile)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder;

			builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);

			Element root = document.getDocumentElement();

			// Any type other than skin, compared case-insensitively and including a missing
			// attribute, is treated as theme.
			if (root.getAttribute("type").equalsIgnoreCase("skin")) {
				resType = 1;
			} else { 
				resType = 0;
			}
			String str = root.getAttribute("default");
			// An empty default attribute leaves defaultPath and defaultType as they were.
			if(str != null && !str.equals("")){
				if (resType == 0) {
					defaultPath = themeDir + str;
					defaultType = 0;
				} else {
					defaultPath = skinDir + str;
					defaultType = 1;
				}
			}
			ResItem item;
			Element e;
			NodeList items = root.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				item = new ResItem(this);
				e = (Element) items.item(i);
				item.name = e.getAttribute("name");
				item.file = e.getAttribute("file");

				// Entries missing a name or file are skipped without error.
				if (item.isValid()) {
					itemList.add(item);
				}
			}

		} catch (Exception e) {
			// 解析失败
			e.printStackTrace();
			// Any parse error empties the list, so hasItems returns false and the activity closes.
			itemList.clear();
			return 0;
		}

		return itemList.size();
	}

	@Override
	public boolean isSuccess() {
		return this.success;
	}

	/**
	 * 返回是否有条目
	 * @return true表示有条目
	 */
	public boolean hasItems() {
		return items.size() > 0;
	}

	/**
	 * 返回 skin 或者 theme ，与defaultType对应
	 */
	public String getTypeName() {
		if(defaultType == 1) {
			return context.getString(R.string.skin);
		} else {
			return context.getString(R.string.theme);
		}
	}
	
	/**
	 * 返回当前默认资源的资源名称，用于界面显示
	 */
	public String getDefaultName() {
		if(defaultPath != null && items != null) {
			int size = items.size();
			for(int i = 0; i < size; i++) {
				ResItem item = (ResItem) items.get(i);
				// Matches by the end of the full path and returns the first such item; for
				// example, a default of themeDir + "blue" matches an item whose file is "blue".
				if(defaultPath.endsWith(item.file)) {
					return item.name;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * 重置状态，当前无操作
	 */
	public void reset() {}

	/**
	 * 开始安装资源文件
	 */
	public void install() {
		int size = items.size();
		byte ret;
		ResItem item;
		StringBuffer failSb = new StringBuffer();
		StringBuffer succSb = new StringBuffer();
		StringBuffer existSb = new StringBuffer();
		int failCount = 0;
		int succCount = 0;
		int existCount = 0;
		// Each item's copy result (0 copied, -1 existing, -2 failed) adds its name in angle
		// brackets to the matching buffer, with the separator string before every name after the
		// first.
		for(int i = 0; i < size; i++) {
			item = (ResItem) items.get(i);
			ret = copyAsset(item.file, resType);
			if(ret == -2) { // fail
				if(failCount > 0) {
					failSb.append("\ufffd\ufffd");
				}
				failCount++;
				failSb.append('<');
				failSb.append(item.name);
				failSb.append('>');
			} else if (ret == -1) {  // exist
				if(existCount > 0) {
					existSb.append("\ufffd\ufffd");
				}
				existCount++;
				existSb.append('<');
				existSb.append(item.name);
				existSb.append('>');
			} else if (ret == 0) {  // succ
				if(succCount > 0) {
					succSb.append("\ufffd\ufffd");
				}
				succCount++;
				succSb.append('<');
				succSb.append(item.name);
				succSb.append('>');				
			}
		}
		
		StringBuffer resultSb = new StringBuffer();
		if(resType == 1) {
			resultSb.append(context.getString(R.string.skin));
		} else {
			resultSb.append(context.getString(R.string.theme));
		}
		
		// Any failure marks the whole install unsuccessful and the message lists only the failed
		// names; otherwise existing and copied names are both reported and success is true, even
		// when the list is empty.
		if(failCount > 0) {
			resultSb.append(failSb.toString()).append(
					context.getString(R.string.result_fail));
			success = false;
			resultMessage = resultSb.toString();
		} else {
			if(existCount > 0) {
				resultSb.append(existSb.toString());
				resultSb.append(context.getString(R.string.res_exist));
			}
			if(succCount > 0) {
				if(existCount > 0) {
					resultSb.append("\ufffd\ufffd");
				}
				resultSb.append(succSb.toString());
				resultSb.append(context.getString(R.string.res_install));
			}
			success = true;
			resultMessage = resultSb.toString();
		}
		
		// Called for every install, including the one openDefault triggers.
		if(listener != null){
			listener.onFinish(this);
		}
	}
	
	/**
	 * 尝试直接启用默认资源，文件不存在时先重新安装
	 * @return true 表示启动了，false 表示没有
	 */
	public boolean openDefault(){
		boolean ret = false;
		if (defaultPath != null) {
			File file = new File(defaultPath);
			// install copies every item, not just the default, and skips files already present.
			if (!file.exists()) {
				// 如果文件不存在，说明安装时没能安装上
				if (ensureDirectories()) {
					// 安装当前默认文件
					install();
				}
			}
			// Checked again because the install may still have failed to write the file.
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The data type is chosen from defaultType, and the ask extra is sent as false.
				if (1 == defaultType) {
					intent.setDataAndType(Uri.parse("file://" + defaultPath),
							"*/bds");
				} else {
					intent.setDataAndType(Uri.parse("file://" + defaultPath),
							"*/bdt");
				}
				intent.putExtra("ask", false);
				context.startActivity(intent);
				ret = true;
			}
		}
		return ret;
	}

}
