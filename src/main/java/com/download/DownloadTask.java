/*
 * Serializable request to download one book, with an id, a creation time and a consumed flag that
 * the service thread resets to false when it queues the book.
 */
package com.download;

import com.brimeto.base.rank.BaseBook;

import java.io.Serializable;

public class DownloadTask implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public long createTime;
	public BaseBook bbNovel;
	public boolean mConsumed = false;

	public DownloadTask(BaseBook novel) {
		this.bbNovel = novel;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !(o instanceof DownloadTask))
			return false;
		DownloadTask tmp = (DownloadTask) o;
		// Two tasks match only when both the book and the numeric id are equal.
		return (bbNovel.equals(tmp.bbNovel) && id == tmp.id);
	}

	public String getBookId() {
		return bbNovel.getId();
	}
}
