/*
 * Static helpers: RSA verification of signed server JSON, a login gate that opens the login
 * screen, network, device and version readers, and view helpers for navigation bars, screen
 * rectangles and decimal input limits. verifySign, setDecimalLimit, shouldHidePrompt and
 * drawTextOnBitmap-style aliases forward to a sibling method, while isNetworkConnected forwards to
 * AppUtil rather than to isNetworkAvailable. The version, CPU, MAC and IP readers catch their
 * exceptions and return "" or Build.HARDWARE instead of throwing.
 */
package com.elvitor.easylife.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

/**
 * 公共工具：验签、网络与设备信息、界面辅助。
 * <p>
 * 验签规则（verify / verifySign）：data 为服务端返回的整段 JSON 文本，用 org.json.JSONObject 解析，
 * 去掉顶层的 "sign" 成员后用 JSONObject.toString() 重新序列化，对其 UTF-8 字节做 SHA1withRSA 验签；
 * sign 为 Base64 签名（按 Base64.DEFAULT 解码），publicKey 为 Base64 编码的 X.509 公钥
 * （即从 ecmRsaPubUrl 取得并保存的公钥）。JSON 不合法、公钥不对、参数为空等任何失败都返回 false。
 */
public class SignVerifier {

	/** 登录界面，按名字打开 */
	private static final String LOGIN_ACTIVITY = "com.elvitor.easylife.activity.login.UnionLogin";

	public static boolean verify(String data, String publicKey, String sign) {
		if (data == null || publicKey == null || sign == null) {
			return false;
		}
		try {
			// What gets verified is org.json's re-serialized form of the remaining members, not
			// the raw response text.
			JSONObject json = new JSONObject(data);
			// The sign member is removed first because a signature cannot be part of the data it
			// signs.
			json.remove("sign");
			byte[] content = json.toString().getBytes("UTF-8");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The key is Base64 of a DER-encoded X.509 SubjectPublicKeyInfo.
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));

			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(pubKey);
			signature.update(content);
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean verifySign(String data, String publicKey, String sign) {
		return verify(data, publicKey, sign);
	}

	/**
	 * 已登录（pkinfo 中有 ssosessionid）时返回 true；否则提示并打开登录界面，返回 false。
	 */
	public static boolean verify(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
		// A missing session id reads as "" and is handled as not logged in.
		String ssoSessionId = prefs.getString("ssosessionid", "");
		if (ssoSessionId != null && !ssoSessionId.equals("")) {
			return true;
		}
		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		// The login screen is opened by class name, so startActivity throws
		// ActivityNotFoundException if no activity of that name is declared.
		intent.setClassName(activity, LOGIN_ACTIVITY);
		activity.startActivity(intent);
		return false;
	}

	/**
	 * 当前有可用（已连接）的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, which is handled as no network.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return AppUtil.isNetworkConnected(context);
	}

	/**
	 * 屏幕上有虚拟导航栏：屏幕实际尺寸大于应用可用的尺寸。
	 */
	public static boolean hasNavigationBar(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics realMetrics = new DisplayMetrics();
		// Real metrics include the system decoration areas, while getMetrics excludes them; for
		// example, 1080x2340 real against 1080x2214 usable gives true.
		display.getRealMetrics(realMetrics);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return realMetrics.heightPixels > metrics.heightPixels || realMetrics.widthPixels > metrics.widthPixels;
	}

	/**
	 * view 在屏幕上的区域（与 MotionEvent.getRawX/getRawY 同一坐标系）
	 */
	public static RectF getViewRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * 限制输入框小数点后最多 digits 位（保留输入框原有的过滤器）。
	 */
	public static void limitDecimalDigits(EditText editText, final int digits) {
		InputFilter decimalFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Rebuilds the text as it would be after the edit: dest before dstart, then the
				// new source, then dest after dend.
				String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
						+ dest.subSequence(dend, dest.length());
				int dot = result.indexOf(".");
				// Counts characters after the first dot; with digits 2, typing "5" into "3.14"
				// would give "3.145", so returning "" rejects the insertion, while null accepts it
				// unchanged.
				if (dot >= 0 && result.length() - dot - 1 > digits) {
					return "";
				}
				return null;
			}
		};
		// The new filter is appended after the existing filters, which are kept.
		InputFilter[] oldFilters = editText.getFilters();
		InputFilter[] filters = new InputFilter[oldFilters.length + 1];
		System.arraycopy(oldFilters, 0, filters, 0, oldFilters.length);
		filters[oldFilters.length] = decimalFilter;
		editText.setFilters(filters);
	}

	public static void setDecimalLimit(EditText editText, int digits) {
		limitDecimalDigits(editText, digits);
	}

	/**
	 * 应用的版本名，取不到时为空串
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName may be null in the package info, so null is mapped to "".
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 接口版本：应用的版本号 (versionCode)，取不到时为空串
	 */
	public static String getInterfaceVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * CPU 型号：/proc/cpuinfo 中的 Hardware、model name 或 Processor 一项，读不到时为 Build.HARDWARE
	 */
	public static String getCpuInfo() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The first matching line wins, so the order of lines in /proc/cpuinfo decides
				// which field is returned.
				if (line.startsWith("Hardware") || line.startsWith("model name") || line.startsWith("Processor")) {
					int index = line.indexOf(':');
					if (index >= 0) {
						return line.substring(index + 1).trim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Also reached when the file is readable but no line matches.
		return Build.HARDWARE;
	}

	/**
	 * WLAN 的 MAC 地址，取不到时为空串
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null && info.getMacAddress() != null) {
					return info.getMacAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 本机 IPv4 地址：WLAN 已分配地址时用它，否则取第一个非回环网卡的 IPv4 地址；都没有时为空串
	 */
	public static String getIpAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
				// The WLAN address int holds the first octet in its lowest byte, which is why the
				// shifts go from low to high.
				int ip = wifiManager.getConnectionInfo().getIpAddress();
				// 0 means no WLAN address is assigned, so the network interfaces are scanned
				// instead.
				if (ip != 0) {
					return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
				}
			}
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Loopback and IPv6 addresses are skipped; the first match in enumeration
					// order is returned.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 扫码界面的提示文字在有虚拟导航栏（可用高度变小）时隐藏，免得压住扫描框。
	 */
	public static boolean shouldHidePrompt(Activity activity) {
		return hasNavigationBar(activity);
	}

	/**
	 * 界面还在（没有正在关闭或已销毁）时才显示加载框。
	 */
	public static boolean shouldShowLoading(Activity activity) {
		return !activity.isFinishing() && !activity.isDestroyed();
	}
}
