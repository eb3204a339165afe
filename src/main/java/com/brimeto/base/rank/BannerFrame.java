/*
 * One banner slide: title, action string, cover URL and an extra string map created empty with
 * each instance.
 */
package com.brimeto.base.rank;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BannerFrame implements Serializable {

	public String title;
	public String action;
	public String coverUrl;
	public final Map<String, String> extral_data = new HashMap<String, String>();
}
