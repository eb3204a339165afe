/*
 * Serializable progress record holding the chapter max and progress, plus a private state code
 * where 0 means waiting, 1 downloading and 2 paused. Only downloading() changes that code.
 */
package com.download;

import java.io.Serializable;

public class DownloadState implements Serializable {
	private static final long serialVersionUID = 1L;
	public int max = 100;
	public int process = 0;
	private int downloadState = 0; // 0 等待开始 1 开始下载 2 暂停
	public String bookId;

	public DownloadState() {

	}

	public int getMax() {
		// A max below 1 reads as 100, so callers never receive a max of zero or less.
		return max < 1 ? 100 : max;
	}

	public int getProcess() {
		return process;
	}

	public boolean isWaiting() {
		return downloadState == 0;
	}

	/**
	 * @return the isPausing
	 */
	public boolean isPausing() {
		return downloadState == 2;
	}
	/**
	 * @return 是否正在下载中
	 */
	public boolean isDownloading(){
		return downloadState == 1;
	}
	/**
	 * 标记为正在下载
	 */
	public void downloading(){
		downloadState = 1;
	}
}
