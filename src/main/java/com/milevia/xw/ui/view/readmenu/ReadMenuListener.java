/*
 * Declares seven no-argument void callbacks, one for each reading menu action named, for a
 * listener to implement.
 */
package com.milevia.xw.ui.view.readmenu;

public interface ReadMenuListener {
	public void onStyleChanged();
	public void onBrightnessChanged();
	
	public void showCataLog();
	
	public void toMark();
	
	public void onQuitRead();
	
	public void onChangeLanMode();
	public void onKeyFlipChanged();
}
