package com.braletor.base.FlipPageCollection;

/**
 * 翻页效果操作回调
 * 
 */
public interface FlipPageCallBack {
	
	/**
	 * 回调重绘
	 * @return void
	 */
	public void callBackRepaint();
	
	/**
	 * 完成动画
	 * @return void
	 */
	public void finish();
	
	/**
	 * 回退
	 * @return void
	 */
	public void backPage();
}
