/*
 * Classifies the runtime from system properties, Build fields and marker files. The emulator and
 * avatar verdicts are cached in static ints, so after the first call the checks are not repeated.
 * The cloud checks in isCloudEnvironment and hasCloudInfo are not cached and touch the file system
 * on each call. getCloudJsonPath locates an apkinfos.json file beside the app's external files
 * folder.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.SystemProps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class EmulatorDetector {

	/**
	 *  0 未初始化 
	 *  1 非模拟器
	 *  2 模拟器
	 */
	private static int emulatorState = 0;

	/**
	 * After the first call the answer comes from emulatorState. Only the first hardware-property
	 * match and the /system/lib/arm match count as an emulator. Every other name, including the
	 * cloud marker, caches 1 and returns false.
	 */
	public static boolean isEmulator() {
		if (emulatorState == 2) {
			return true;
		}
		
		if (emulatorState == 1) {
			return false;
		}
		
		String detectEmulatorName = detectEmulatorName();
		if ("unknown_emulator".equalsIgnoreCase(detectEmulatorName)
				|| "ludashi_emulator".equalsIgnoreCase(detectEmulatorName)) {
			emulatorState = 2;
			return true;
		}

		emulatorState = 1;
		return false;
	}

	/**
	 * Each property is read in its own try block, so one failure leaves only that value null, and
	 * comparisons against null are simply false. Checks run in a fixed order and the first match
	 * wins; "phone" is the fallback.
	 */
	private static String detectEmulatorName() {
		String clientType = null;
		try {
			clientType = SystemProps.get("ro.boot.hardware");
		} catch (Exception e) {
			Log.d("758_emulator", "clientType:" + e.toString());
		}

		String model = null;
		try {
			model = SystemProps.get("ro.product.model");
		} catch (Exception e) {
			Log.d("758_emulator", "model:" + e.toString());
		}

		String gps = null;
		try {
			gps = SystemProps.get("ro.hardware.gps");
		} catch (Exception e) {
			Log.d("758_emulator", "gps:" + e.toString());
		}

		String sensors = null;
		try {
			sensors = SystemProps.get("ro.hardware.sensors");
		} catch (Exception e) {
			Log.d("758_emulator", "sensors:" + e.toString());
		}

		String brand = null;
		try {
			brand = SystemProps.get("ro.product.brand");
		} catch (Exception e) {
			Log.d("758_emulator", "brand:" + e.toString());

		}

		String device = null;
		try {
			device = SystemProps.get("ro.product.device");
		} catch (Exception e) {
			Log.d("758_emulator", "device:" + e.toString());

		}

		Log.d("758_emulator", "clientType:" + clientType);
		Log.d("758_emulator", "model:" + model);
		Log.d("758_emulator", "gps:" + gps);
		Log.d("758_emulator", "sensors:" + sensors);
		Log.d("758_emulator", "brand:" + brand);
		Log.d("758_emulator", "device:" + device);
		Log.d("758_emulator", "Build.BRAND:" + Build.BRAND);

		if ("ludashi".equalsIgnoreCase(clientType)) {
			return "ludashi_emulator";
		}

		if ("Mumu".equalsIgnoreCase(model)) {
			return "Mumu_emulator";
		}

		if ("ld".equalsIgnoreCase(gps) && "ld".equalsIgnoreCase(sensors)) {
			return "leidian_emulator";
		}

		if ("shamu".equalsIgnoreCase(brand) || "shamu".equalsIgnoreCase(device)) {
			return "nox_emulator";
		}

		if (Build.BRAND.equalsIgnoreCase("tencent")) {
			return "tencent_emulator";
		}

		// A /system/lib/arm folder counts unless Build.BRAND is one of the two excluded brands.
		if (new File("/system/lib/arm").exists() && !Build.BRAND.equalsIgnoreCase("asus")
				&& !Build.BRAND.equalsIgnoreCase("lenovo")) {
			return "unknown_emulator";
		}

		File file = new File("/system/hmcp-info");
		if (!file.exists()) {
			return "phone";
		}
		try (FileInputStream fis = new FileInputStream(file)) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = fis.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
			byte[] bytes = os.toByteArray();
			String str = new String(bytes);
			// The whole file content must equal "cloud", ignoring case. A trailing newline or
			// space yields "phone", as does any read error.
			if ("cloud".equalsIgnoreCase(str)) {
				return "hmcloud_emulator";
			}
			return "phone";
		} catch (Exception e) {
			// ignore
		}
		return "phone";
	}

	/**
	 * False when the path cannot be built, the file is absent, or anything throws.
	 */
	public static boolean hasCloudInfo(Context context) {
		try {
			String path = getCloudJsonPath(context);
			if (TextUtils.isEmpty(path)) {
				return false;
			}

			return FileHelper.exists(path);
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	public static String getCloudJsonPath(Context ctx) {

		Log.d("hyunTest", "getCloudJsonPath start");
		String infoFolderPath = "";
		try {
			// Takes the parent of the app's external files folder. If storage is unavailable, the
			// null result throws, the exception is caught, and the method returns null.
			infoFolderPath = ctx.getExternalFilesDir("").getParentFile().getAbsolutePath();
		} catch (Exception e) {
			Log.d("hyunTest", "getCloudJsonPath e:" + e.toString());
		}
		if (TextUtils.isEmpty(infoFolderPath)) {
			Log.d("hyunTest", "getCloudJsonPath null");
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(infoFolderPath).append(File.separator).append("apkinfos.json");
		sb.toString();
		String apkInfoPath = sb.toString();
		Log.d("hyunTest", "pkg getHYInfoPath HYInfoPath =" + apkInfoPath);
		return apkInfoPath;
	}

	/**
	 * An empty targetFile defaults to "system/hmcp-info". targetFileExist only changes the log
	 * text. If the file is missing, the result depends on whether Build.MODEL starts with
	 * "haima_cloudplay".
	 */
	public static boolean isCloudEnvironment(String targetFile, boolean targetFileExist) {

		if (TextUtils.isEmpty(targetFile)) {
			targetFile = "system/hmcp-info";
		}
		boolean isHimamaPath = FileHelper.exists(targetFile);

		Logger.debug("haimayun", "" + ((targetFileExist)?"母体":"插件") +"检测运行文件("+ targetFile +")是否存在："+isHimamaPath);
		if (isHimamaPath) {
			return true;
		}

		String model = android.os.Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			return false;
		}

		if (model.startsWith("haima_cloudplay")) {
			return true;
		}
		return false;
	}

	/**
	 *  0 未初始化
	 *  -1 非阿凡达运行环境
	 *  1 阿凡达运行环境
	 */
	private static int avatarState = 0;

	/**
	 * The state is set to -1 before probing. A negative result or an exception is therefore cached
	 * and never retried, while finding the file caches 1.
	 */
	public static boolean isAvatarEnvironment() {
		if (avatarState != 0) {
			if (avatarState > 0) {
				Logger.debug("avatar", "存储的阿凡达模拟器运行环境为： true");
				return true;
			} else {
				Logger.debug("avatar", "存储的阿凡达模拟器运行环境为： false");
				return false;
			}

		} else {
			avatarState = -1;
		}

		try {
			String targetFile = "system/avatar-info";
			boolean avatarExist = FileHelper.exists(targetFile);
			if (avatarExist) {
				avatarState = 1;
				Logger.debug("avatar", "成功发现 阿凡达模拟器运行环境（true）：" + targetFile);
				return true;
			}
			Logger.debug("avatar", "无阿凡达环境识别文件（false）：" + targetFile);

		} catch (Exception e) {

			Logger.debug("avatar", "检测阿凡达模拟器运行环境异常（false）：" + "system/avatar-info");
			avatarState  = -1;
		}
		return false;

	}
}
