/*
 * Holds event-name string constants, each value spelled exactly like its field name, with no
 * methods or state. Fields are grouped by blank lines, and each group shares a name prefix. As
 * static final String literals, the values are inlined by the compiler into every class that reads
 * them, so a changed value reaches callers only once they are recompiled.
 */
package com.braletor.um;

public class UMEvt {
	/**
	 * The buy_vip keys differ only in their prefix, so each entry point gets its own string. Keep
	 * every value unique, because two fields holding the same string could not be told apart by
	 * anything that reads the keys.
	 */
	public static final String evt_vip_left_silde = "evt_vip_left_silde";
	public static final String evt_user_buy_vip = "evt_user_buy_vip";
	public static final String evt_user_slide_buy_vip = "evt_user_slide_buy_vip";
	public static final String evt_book_shelf_book_download_buy_vip = "evt_book_shelf_book_download_buy_vip";
	public static final String evt_book_detail_buy_vip = "evt_book_detail_buy_vip";
	public static final String evt_book_read_menu_buy_vip = "evt_book_read_menu_buy_vip";
	public static final String evt_book_read_upgrade_dlg_buy_vip = "evt_book_read_upgrade_dlg_buy_vip";
	
	/**
	 * The three rate-us keys share one base; _left and _cancel extend the base key.
	 */
	public static final String evt_user_rate_us = "evt_user_rate_us";
	public static final String evt_user_rate_us_left = "evt_user_rate_us_left";
	public static final String evt_user_rate_us_cancel = "evt_user_rate_us_cancel";

	
	public static final String evt_user_evt_do_read_style = "evt_user_evt_do_read_style";
	
	public static final String evt_user_evt_do_search = "evt_user_evt_do_search";
	public static final String evt_user_evt_do_search_no_data = "evt_user_evt_do_search_no_data";
	

	/**
	 * The three pay keys share the evt_user_pay_ prefix and differ only in the last word.
	 */
	public static final String evt_user_pay_click = "evt_user_pay_click";
		
	public static final String evt_user_pay_success = "evt_user_pay_success";
	
	public static final String evt_user_pay_failed = "evt_user_pay_failed";

	public static final String evt_open_earn_diamond = "evt_open_earn_diamond";
	
	public static final String evt_read_unknown_error = "evt_read_unknown_error";
	
	public static final String evt_read_quit_read_by_not_dir = "evt_read_quit_read_by_not_dir";
	
	//from download.
	public static final String evt_download_book_buy_ok = "evt_download_book_buy_ok";
	public static final String evt_download_book_buy_show_earn_dialog = "evt_download_book_buy_show_earn_dialog";

	
	public static final String evt_read_open_error = "evt_read_open_error";
	
	public static final String evt_read_banner_load_failed = "evt_read_banner_load_failed";
	
	
	/**
	 * This banner group and the interad group below list the same states (load failed, opened,
	 * loaded, closed, left app), with interad in place of banner.
	 */
	public static final String evt_read_banner_ad_opend = "evt_read_banner_ad_opend";
	public static final String evt_read_banner_ad_loaded = "evt_read_banner_ad_loaded";
	public static final String evt_read_banner_closed = "evt_read_banner_closed";
	public static final String evt_read_banner_left_app = "evt_read_banner_left_app";
	
	
	public static final String evt_read_interad_load_failed = "evt_read_interad_load_failed";
	public static final String evt_read_interad_ad_opend = "evt_read_interad_ad_opend";
	public static final String evt_read_interad_ad_loaded = "evt_read_interad_ad_loaded";
	public static final String evt_read_interad_closed = "evt_read_interad_closed";
	public static final String evt_read_interad_left_app = "evt_read_interad_left_app";

	
	public static final String evt_read_get_new_config = "evt_read_get_new_config";
	
	
	public static final String evt_frame_goto_store = "evt_frame_goto_store";
	
	public static final String evt_frame_search = "evt_frame_search";
	
	
	public static final String evt_read_ad_inter_flag = "evt_read_ad_inter_flag";
	
	public static final String evt_read_ad_banner_flag = "evt_read_ad_banner_flag";
	
	public static final String evt_read_change_lan_mode = "evt_read_change_lan_mode";

	/**
	 * The play_service and play_helper prefixes are separate keys, not aliases of each other.
	 */
	public static final String evt_app_play_service_status = "evt_app_play_service_status";
	public static final String evt_app_play_service_check_status = "evt_app_play_service_check_status";
	public static final String evt_app_play_helper_check_status = "evt_app_play_helper_check_status";
	
	
	/**
	 * Plain next/prev and jump next/prev chapter moves are kept as four distinct strings.
	 */
	public static final String evt_read_next_chapter = "evt_read_next_chapter";
	public static final String evt_read_prev_chapter = "evt_read_prev_chapter";
	public static final String evt_read_jump_next_chapter = "evt_read_jump_next_chapter";
	public static final String evt_read_jump_prev_chapter = "evt_read_jump_prev_chapter";

	
	public static final String evt_sys_no_sdcard = "evt_sys_no_sdcard";
	
	public static final String evt_user_exchange_vip = "evt_user_exchange_vip";
	
	
	/**
	 * These seven keys share the evt_ad_video_reward_ prefix, one for each suffix from loaded to
	 * opened.
	 */
	public static final String evt_ad_video_reward_loaded = "evt_ad_video_reward_loaded";
	public static final String evt_ad_video_reward_loaded_failed = "evt_ad_video_reward_loaded_failed";
	public static final String evt_ad_video_reward_started = "evt_ad_video_reward_started";
	public static final String evt_ad_video_reward_closed = "evt_ad_video_reward_closed";
	public static final String evt_ad_video_reward_onrewarded = "evt_ad_video_reward_onrewarded";
	public static final String evt_ad_video_reward_onleftapp = "evt_ad_video_reward_onleftapp";
	public static final String evt_ad_video_reward_opened = "evt_ad_video_reward_opened";
}
