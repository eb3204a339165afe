/*
 * Carries one book's max, process, bookId and downloading flag across the binder. The Parcel
 * constructor reads the four values in exactly the order writeToParcel writes them, so a change to
 * one side must be made to the other.
 */
package com.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book's download progress (DownloadState) as the service reports it. Parcelable because
 * IContentDownloadManager.getDownloadState returns it over the binder.
 */
public class RemoteDownloadState extends DownloadState implements Parcelable {

	public RemoteDownloadState() {
	}

	protected RemoteDownloadState(Parcel in) {
		max = in.readInt();
		process = in.readInt();
		bookId = in.readString();
		// The flag travels as int 1 or 0, and only 1 calls downloading().
		if (in.readInt() == 1) {
			downloading();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(max);
		dest.writeInt(process);
		dest.writeString(bookId);
		dest.writeInt(isDownloading() ? 1 : 0);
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
