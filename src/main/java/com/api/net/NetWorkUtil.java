/*
 * Watches connectivity and posts changes on HermesEventBus, and wraps ConnectUtil GET and POST
 * calls in a retry loop. registerNetStateChangeReceiver must run before
 * unRegisterNetStateChangeReceiver. It registers the shared static receiver and, on API 21 and up,
 * a NetworkCallback that rebroadcasts onAvailable and onLost as CONNECTIVITY_ACTION_LOLLIPOP
 * intents. The receiver posts XMessage 1537 when the active network is connected or connecting,
 * and 1538 when EXTRA_NO_CONNECTIVITY is true.
 */
package com.api.net;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.api.exception.UIException;
import com.api.network.ConnectUtil;
import com.brimeto.base.utils.XMessage;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.util.Map;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class NetWorkUtil {
	public final static String CONNECTIVITY_ACTION_LOLLIPOP = "com.xapp.CONNECTIVITY_ACTION_LOLLIPOP";
	/**
	 * Written by each registration and read on unregister, which removes whichever callback was
	 * stored last.
	 */
	static ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * 检测网络状态变化receiver
	 */
	private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isLollipopRelay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP);
			boolean isLegacyConnectivity = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
					&& TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION);

			// The filter lists both actions on every version, but only the relayed action counts
			// on API 21 and up and only the system action below, so one of the two intents is
			// acted on.
			if (isLollipopRelay || isLegacyConnectivity) {
				//判断网络连接是否存在
				//若有网络连接再判断网络连接是否可用
				if (intent.getExtras() != null) {
					//获取系统服务的连接管理对象
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					//获取盒子的当前网络连接对象
					NetworkInfo mNetWorkInfo = cm.getActiveNetworkInfo();
					if (mNetWorkInfo != null) {
						//判断盒子的当前网络连接是否可用, 若可用发出盒子可用通知
						if (mNetWorkInfo.isConnectedOrConnecting()) {
							//盒子网络可用通知
							HermesEventBus.getDefault().post(XMessage.obtain(1537));
						}
					}
				}
				//若不存在
				if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
						Boolean.FALSE)) {
					//发出盒子不可用通知
					HermesEventBus.getDefault().post(XMessage.obtain(1538));
				}
			}
		}
	};

	public static void registerNetStateChangeReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(CONNECTIVITY_ACTION_LOLLIPOP);
		context.registerReceiver(mBroadcastReceiver, filter);
		registerConnectivityActionLollipop(context);
	}

	public static void unRegisterNetStateChangeReceiver(Context context) {
		context.unregisterReceiver(mBroadcastReceiver);
		unregisterConnectivityActionLollipop(context);
	}

	@TargetApi(21)
	private static void registerConnectivityActionLollipop(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
				// The extra carries the state the receiver reads: false here, true from onLost,
				// and only true leads to message 1538.
				intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				XApp.getInstance().sendBroadcast(intent);
			}

			@Override
			public void onLost(Network network) {
				Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
				intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
				XApp.getInstance().sendBroadcast(intent);
			}
		};
		connMgr.registerNetworkCallback(builder.build(), networkCallback);
	}

	@TargetApi(21)
	private static void unregisterConnectivityActionLollipop(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		connMgr.unregisterNetworkCallback(networkCallback);
	}

	/**
	 * Same retry rules as getNetString, using ConnectUtil.post with alps.
	 */
	public static String postNetString(String url, Map<String, String> alps) throws UIException {
		String result = null;
		int failed = 0;
		boolean error = false;
		// Retry up to 8 times; only a failed request waits before the next attempt
		while (failed < 8) {
			try {
				result = new ConnectUtil(XApp.getInstance()).post(url, alps);
				error = false;
				if (!TextUtils.isEmpty(result)) {
					break;
				}
				failed++;
			}
			catch (UIException e) {
				failed++;
				result = null;
				error = true;
			}
			catch (Exception e) {
				failed++;
				result = null;
				error = true;
			}

			if (error) {
				try {
					Thread.sleep(1500L);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// error reflects only the last attempt, so seven exceptions followed by an empty reply
		// return that reply instead of throwing.
		if (error) {
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_server_error));
		}

		return result;
	}

	/**
	 * The result comes from at most eight attempts. A non-empty body returns at once. If the last
	 * attempt threw, UIException with the server-error text follows; if it returned empty, that
	 * empty or null value is returned. Eight straight exceptions sleep eight times at 1.5 s, about
	 * 12 s before the throw, while empty replies retry with no pause.
	 */
	public static String getNetString(String url) throws UIException {
		Log.d("URL",url);
		String result = null;
		int failed = 0;
		boolean error = false;
		// Retry up to 8 times; only a failed request waits before the next attempt
		while (failed < 8) {
			try {
				result = new ConnectUtil(XApp.getInstance()).getX(url);
				error = false;
				if (!TextUtils.isEmpty(result)) {
					break;
				}
				failed++;
			}
			catch (UIException e) {
				failed++;
				result = null;
				error = true;
			}
			catch (Exception e) {
				failed++;
				result = null;
				error = true;
			}

			if (error) {
				try {
					Thread.sleep(1500L);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			throw new UIException(
					XApp.getInstance().getResources().getString(R.string.txt_server_error));
		}

		return result;
	}
}
