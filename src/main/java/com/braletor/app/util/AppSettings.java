/*
 * Holds the app's persisted preferences in one lazily created instance, storing each value under a
 * fixed string key through the read and save helpers inherited from CommonSettings. Simple flags,
 * counters and times are stored directly. Structured objects such as settings info, ad config,
 * parser model and user state are stored as JSON made by Gson and parsed back on read, falling
 * back to a default object or null when the text is empty or malformed. The simplified/traditional
 * Chinese mode is read once at construction into a field, and saveTransLanMode keeps that field in
 * step with storage. The cached user is written both to preferences and to a file under the
 * download info path.
 */
package com.braletor.app.util;

import android.text.TextUtils;

import com.api.bb.UserAppState;
import com.api.bb.UserDataStateCacheObject;
import com.api.content.ParserModel;
import com.google.gson.Gson;
import com.brimeto.base.utils.CommonSettings;
import com.brimeto.base.utils.FileHelper;
import com.braletor.PathUtil;
import com.braletor.ad.MXRConfig;
import com.braletor.api.beans.AppUser;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.bean.CategoryData;
import com.braletor.content.AccountSyncService;
import com.braletor.locale.LocaleUtil;
import com.braletor.ppdata.SKUConfigV2;
import com.braletor.ppdata.SKUItemV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSettings extends CommonSettings {

	private int appLanchCount = 0;//app启动次数

	private static AppSettings sSettings;

	private AppSettings() {
		// Field initializers, including sTransLanMode = -1 further down, run before this body, so
		// the value read here is the one the field keeps.
		sTransLanMode = checkTransLanMode();
	}

	public AppSettings setMarkReaded(boolean markReaded) {
		saveBool("is_mark_readed", markReaded);
		return this;
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AppSettings getInstance() {
		if (sSettings == null) {
			sSettings = new AppSettings();
		}

		return sSettings;
	}

	/**
	 * 简繁体切换状态
	 */
	private int sTransLanMode = -1;

	private int checkTransLanMode() {
		// The default of 1 means traditional mode when nothing is stored. Only a stored negative
		// value triggers the locale check, and its result is saved so that check does not repeat.
		int mode = readInt("ft_trans_lan_mode", 1);
		if (mode < 0) {
			mode = LocaleUtil.isTransationChineseLan() ? 1 : 0;
			saveInt("ft_trans_lan_mode", mode);
		}

		return mode;
	}

	/**
	 * 保存简繁体模式选择
	 *
	 * @param isTransLan true 繁体，false 简体
	 */
	public void saveTransLanMode(boolean isTransLan) {
		saveInt("ft_trans_lan_mode", isTransLan ? 1 : 0);
		// Updating the field as well lets isTransLanMode see the change at once without re-reading
		// storage.
		sTransLanMode = isTransLan ? 1 : 0;
	}

	/**
	 * 是否是繁体模式
	 */
	public boolean isTransLanMode() {
		return sTransLanMode == 1;//是否繁体模式
	}

	/**
	 * 是否是手动打开的状态
	 */
	public boolean isOpenTTS() {
		return false;
	}

	/**
	 * 用户是否已经给过评论了<br/>
	 */
	public boolean isUserHasRateUs() {
		return readBool("ft_rate_state", false);
	}

	/**
	 * 设置用户是否已评价
	 *
	 * @param isHasRate 用户是否已评价
	 */
	public void setUserRateState(boolean isHasRate) {
		saveBool("ft_rate_state", isHasRate);
	}

	/**
	 * 用户在App中的状态<br/>
	 */
	public void setAppUserState(UserAppState state) {
		if (state != null) {
			// A null state leaves the stored value as it was. The text is read back by
			// getLocalAppStats, which parses it as JSON into UserAppState.
			saveStr("ft_app_user_state", state.toString());
		}
	}

	/**
	 * 获取用户在App中的状态<br/>
	 */
	public UserAppState getLocalAppStats() {
		UserAppState state = null;
		String value = readStr("ft_app_user_state");
		if (!TextUtils.isEmpty(value)) {
			try {
				// Malformed text is caught and logged, and the method then returns null rather
				// than throwing.
				state = new Gson().fromJson(value, UserAppState.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return state;

	}

	/**
	 * 获取上次保存的App版本Code
	 *
	 * @return 上次APP的版本Code
	 */
	public int getSaveVerCode() {
		return readInt("ft_save_vercode", -1);
	}

	/**
	 * 保存的APP CODE版本号
	 *
	 * @param verCode 版本号
	 */
	public void setSaveVersionCode(int verCode) {
		saveInt("ft_save_vercode", verCode);
	}

	/**
	 * 获取App设置选项信息
	 */
	public SettingInfoV1 getAppSettingInfo() {
		String saveValue = readStr("ft_app_setting_info_v2x");
		SettingInfoV1 info = null;
		if (!TextUtils.isEmpty(saveValue)) {
			try {
				info = new Gson().fromJson(saveValue, SettingInfoV1.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Empty or unparsable text gives SettingInfoV1.getDefault() instead of null.
		return info == null ? SettingInfoV1.getDefault() : info;
	}

	/**
	 * 保存App 设置选项信息
	 *
	 * @param info 设置选项信息Info
	 */
	public void saveSettingInfo(SettingInfoV1 info) {
		String appSettingInfo = new Gson().toJson(info);
		saveStr("ft_app_setting_info_v2x", appSettingInfo);
	}

	/**
	 * ADC 获取广告配置信息
	 */
	public MXRConfig getADC() {
		String saveValue = readStr("ttr_app_config_vx3");
		MXRConfig mxrConfig = null;
		if (!TextUtils.isEmpty(saveValue)) {
			try {
				mxrConfig = new Gson().fromJson(saveValue, MXRConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// As with the settings info, empty or unparsable text gives MXRConfig.newDefault() instead
		// of null.
		return mxrConfig == null ? MXRConfig.newDefault() : mxrConfig;
	}

	/**
	 * ADC 保存广告配置信息
	 */
	public void setADC(MXRConfig config) {
		if (config != null) {
			saveStr("ttr_app_config_vx3", new Gson().toJson(config));
		}
	}

	/**
	 * 获取默认间隔几章弹评论框
	 *
	 * @return 间隔的章节数
	 */
	public int getRateUsSkipChapterCount() {
		return readInt("ftr_read_rate_us_skip_chapter_cnt", 4);
	}

	/**
	 * @return 当前是否为夜间模式
	 */
	public boolean isNightMode() {
		return readBool("ftr_is_night_mode", false);
	}

	/**
	 * 设置是否为日间/夜间模式
	 *
	 * @param isNightMode
	 */
	public void setNightMode(boolean isNightMode) {
		saveBool("ftr_is_night_mode", isNightMode);
	}

	/**
	 * @param user 保存登录账号
	 */
	public void saveCacheUser(AppUser user) {
		if (user != null) {

			saveStr("xbook_user_cache", new Gson().toJson(user));

			try {
				// The same JSON also goes to a hidden .pi file under the download info path. A
				// failed file write is only logged, and the preference copy still stands because
				// it was saved first.
				FileHelper.writeFromBuffer(PathUtil.DOWNLOAD_INFO_PATH + "/.pi", new Gson().toJson(user).getBytes("utf-8"));

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * @return 获取登录账号
	 */
	public AppUser getCacheUser() {
		AppUser user = null;
		AppUser user1 = null;
		String saveValue = readStr("xbook_user_cache");
		// The file copy is only read when the preference copy is non-empty. With an empty
		// preference, the default device user is returned.
		if (!TextUtils.isEmpty(saveValue)) {
			try {
				user = new Gson().fromJson(saveValue, AppUser.class);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try{
				String saveValue1 = FileHelper.readFiletoString(PathUtil.DOWNLOAD_INFO_PATH + "/.pi","utf-8");
				user1 = new Gson().fromJson(saveValue1, AppUser.class);
			}catch (Exception e){
				e.printStackTrace();
			}

			if (user != null) {
				// mergeUser gets the preference copy and the file copy, which may be null. The
				// value returned is the file copy when it parsed, otherwise the default device
				// user.
				AccountSyncService.mergeUser(user, user1);
			}
		}

		return user1 != null ? user1 : AppUser.getDefaultDeviceUser();
	}

	/**
	 * 是否在通知栏显示
	 */
	public boolean isShowAppInNotifaction() {
		return readBool("is_show_app_notifaction", false);
	}

	/**
	 * 设置是否显示再通知栏
	 */
	public void setShowAppInNotifaction(boolean isShow) {
		saveBool("is_show_app_notifaction", isShow);
	}

	/**
	 * 设置用户数据是否已缓存
	 */
	public void setUserCacheState(boolean isCache) {
		saveBool("x_user_cache_flag", isCache);
	}

	/**
	 * 用户数据是否已缓存
	 */
	public boolean isUserCache() {
		return readBool("x_user_cache_flag", false);
	}
	
	/**
	 * Builds a fixed config in code: a super VIP item at order 0 and an ad removal item at order
	 * 1. The display list is then filled from getSKU of each entry of the full list, in that
	 * list's order.
	 */
	private SKUConfigV2 loadDefaultSKU() {
		List<String> list = new ArrayList<>();
		SKUConfigV2 config = new SKUConfigV2();

		SKUItemV2 vipItem = new SKUItemV2();
		vipItem.action = SKUConfigV2.action_code_vip_super;
		vipItem.id = "ttr_item_vip_super";
		config.getAllSKUList().add(vipItem);

		vipItem.desc = "开通铂金钻石会员专享权利<font color=\"#ff0000\">99</font>年";
		vipItem.order = 0;
		list.add(vipItem.id);
		config.getAllSKUList().add(vipItem);


		vipItem = new SKUItemV2();
		vipItem.action = SKUConfigV2.action_code_remove_ad;
		vipItem.id = "ttr_item_remove_ad";
		vipItem.desc = "永久性清除广告";
		vipItem.order = 1;
		list.add(vipItem.id);
		config.getAllSKUList().add(vipItem);

		for (SKUItemV2 sku : config.getAllSKUList()) {
			config.getDisplaySKUList().add(sku.getSKU());
		}

		return config;
	}

	/**
	 * 可以进行购买的项目信息
	 */
	public SKUConfigV2 getSKUConfig() {
		return loadDefaultSKU();
	}

	/**
	 * 保存当前可以购买的项目信息
	 */
	public void saveSKUConfig(SKUConfigV2 config) {
		if (config != null) {
			saveStr("sku_config_vx", new Gson().toJson(config));
		}
	}

	/**
	 * 保存本地
	 *
	 * @param stateObj
	 */
	public void saveUserDataState(UserDataStateCacheObject stateObj) {
		if (stateObj != null) {
			String saveStr = new Gson().toJson(stateObj);
			saveStr("user_data_cache", saveStr);
		}
	}

	public UserDataStateCacheObject loadUserDataStateCacheObject() {
		UserDataStateCacheObject stateObj = null;
		String savaValue;
		try {
			// Gson returns null for empty text, so a missing entry reaches the fallback below just
			// as malformed JSON does.
			savaValue = readStr("user_data_cache", "");
			stateObj = new Gson().fromJson(savaValue, UserDataStateCacheObject.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stateObj == null ? new UserDataStateCacheObject() : stateObj;
	}

	/**
	 * 更新每次加载书城启动的次数
	 */
	public void updateBookStoreCount(int newCount) {
		saveInt("ttr_bookcity_launch_cnt_x", newCount);
	}

	/**
	 * 获取本地的启动次数<br/>
	 * 这里暂未写次数满足之后重置
	 *
	 * @return 获取本地缓存的启动次数
	 */
	public int getBookStoreCnt() {
		return readInt("ttr_bookcity_launch_cnt_x", 0);
	}

	/**
	 * 返回书籍搜索列表
	 *
	 * @return
	 */
	public List<String> getSearchKey() {
		String json = readStr("wm_ap_setting_info_search_key");
		if (TextUtils.isEmpty(json))
			return new ArrayList<String>();
		// Entries are split on commas and deduplicated through a HashSet, so order is not kept and
		// blank entries are dropped. For example, a,b,,a yields a and b in hash order.
		String[] split = json.split(",");
		Set<String> set = new HashSet<>(Arrays.asList(split));
		set.remove("");
		return new ArrayList<String>(set);
	}

	/**
	 * 保存书籍搜索列表
	 *
	 * @param list
	 */
	public void setSearchKey(List<String> list) {
		// A null list leaves the old value; an empty one clears it. The JSON
		// array loses its brackets and quotes: ["a","b"] becomes a,b. Any comma, quote or bracket
		// inside an entry is lost or splits it.
		if (list == null) return;
		saveStr("wm_ap_setting_info_search_key", new Gson().toJson(list).replace("[", "").replace("]", "").replace("\"", ""));
	}

	public long getLastManualSyncTime() {
		// -1 means no manual sync time has been saved yet.
		return readLong("shelf_manual_sync_time", -1);
	}

	public void saveManualSyncTime() {
		saveLong("shelf_manual_sync_time", System.currentTimeMillis());
	}

	public long getLastSyncTime() {
		// A missing time, read as -1, is replaced by now and saved. The first call therefore
		// starts the sync clock instead of reporting a past sync.
		long time = readLong("shelf_sync_time", -1);
		if (time < 0) {
			saveSyncTime();
			time = System.currentTimeMillis();
		}

		return time;
	}

	public void saveSyncTime() {
		saveLong("shelf_sync_time", System.currentTimeMillis());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////TTS参数设置（TTS朗读相关）////////////////////////////////////////

	/*　音色    */
	public void saveTTSRoleId(String role) {
		saveStr("tts_role_id_v1", role);
	}

	public String getTTSRoleId() {
		return readStr("tts_role_id_v1", "default");
	}

	/*　播放速度    */
	public int getTTSSpeed() {
		return readInt("tts_speed", 50);
	}

	public void saveTTSSpeed(int speed) {
		saveInt("tts_speed", speed);
	}

	/*    开关是否打开    */
	public void saveOpenTTS(boolean isFlag) {
		saveBool("is_openning_tts", isFlag);
	}

	/*    自动阅读速度    */
	public void saveAutoReadSpeed(int speed) {
		saveInt("auto_speed", speed);
	}

	public int getAutoReadSpeed() {
		return readInt("auto_speed", 60);
	}

	//自动阅读动画
	public int getAutoReadAnimationType() {
		return readInt("auto_read_animation_type", 0);
	}

	public void saveAutoReadAnimationType(int type) {
		saveInt("auto_read_animation_type", type);
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////

	/*    退出弹窗是否评论    */
	public boolean getRateUs() {
		return readBool("rate_us_flag", false);
	}

	public void saveRateUs(boolean flag) {
		saveBool("rate_us_flag", flag);
	}

	/**
	 * 获取上次同步时间
	 */
	public long getSaveParserModelSyncTime() {
		return readLong("app_parser_model_sync_date", -1);
	}

	/**
	 * 保存本次同步的时间
	 */
	public void saveParserModelSyncTime(long date) {
		saveLong("app_parser_model_sync_date", date);
	}

	/**
	 * 获取解析模式
	 */
	public ParserModel getParserModel() {
		String saveValue = getInstance().readStr("app_parser_model_v1", "");
		ParserModel model = null;
		if (!TextUtils.isEmpty(saveValue)) {
			try {
				model = new Gson().fromJson(saveValue, ParserModel.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return model == null ? ParserModel.newDefault() : model;
	}

	/**
	 * 保存服务器提供的解析模式
	 *
	 * @param model 解析模式
	 */
	public void saveParserModel(ParserModel model) {
		if (model != null) {
			saveStr("app_parser_model_v1", new Gson().toJson(model));
		}
	}

	/**
	 * 获取缓存的 分类数据
	 *
	 * @return
	 */
	public List<CategoryData> loadCategoryData() {
		return null;
	}
}
