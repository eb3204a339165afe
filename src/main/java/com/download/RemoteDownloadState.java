package com.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book's download progress as the service reports it: process chapters cached out of max.
 * Parcelable because IContentDownloadManager.getDownloadState returns it over the binder.
 */
public class RemoteDownloadState implements Parcelable {
	public int max = 0;
	public int process = 0;
	private int downloadState = 0; // 0 等待开始 1 开始下载

	public RemoteDownloadState() {
	}

	protected RemoteDownloadState(Parcel in) {
		max = in.readInt();
		process = in.readInt();
		downloadState = in.readInt();
	}

	public int getMax() {
		return max;
	}

	public int getProcess() {
		return process;
	}

	/**
	 * @return 是否正在下载中
	 */
	public boolean isDownloading() {
		return downloadState == 1;
	}

	/**
	 * 标记为正在下载
	 */
	public void downloading() {
		downloadState = 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(max);
		dest.writeInt(process);
		dest.writeInt(downloadState);
	}

	public static final Creator<RemoteDownloadState> CREATOR = new Creator<RemoteDownloadState>() {
		@Override
		public RemoteDownloadState createFromParcel(Parcel in) {
			return new RemoteDownloadState(in);
		}

		@Override
		public RemoteDownloadState[] newArray(int size) {
			return new RemoteDownloadState[size];
		}
	};
}
