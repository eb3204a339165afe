/*
 * Banner widget holding ordered slides; addFrame appends to the end of mBannerData, which Gson may
 * also fill.
 */
package com.brimeto.base.rank;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RDBanner implements IWidgetObj, Serializable {

	public List<BannerFrame> mBannerData = new ArrayList<BannerFrame>();

	public void addFrame(BannerFrame frame) {
		mBannerData.add(frame);
	}
}
