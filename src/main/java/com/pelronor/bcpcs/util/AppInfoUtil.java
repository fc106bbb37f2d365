/*
 * Collects facts the server uses to identify this app and this install: the signing certificate's
 * SHA1 fingerprint, a package#version#fingerprint string, a per-install UUID kept in preferences,
 * and a licence text read from assets. Every method falls back to an empty string, or an empty
 * version, when its lookup fails.
 */
package com.pelronor.bcpcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * 应用信息工具类
 */
public class AppInfoUtil {

	/** The CA client's licence, as the app ships it under assets. */
	private static final String CA_LICENSE_ASSET = "ca_license.txt";

	/**
	 * SHA1 fingerprint of the app's signing certificate, uppercase hex; empty when unsigned.
	 */
	@SuppressWarnings("deprecation")
	public static String getAppAuthority(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// An unsigned package has no signatures, so the fingerprint is empty.
			if (info.signatures == null || info.signatures.length == 0)
				return "";
			// Only the first signer is used when an app has several.
			Signature signature = info.signatures[0];
			// HashUtils returns lowercase hex; uppercasing yields 40 characters, with a byte of
			// 0x0a appearing as "0A".
			return HashUtils.getHash(signature.toByteArray(), "SHA1").toUpperCase();
		} catch (Exception e) {
			// Any failure, such as an unknown package or digest, yields an empty fingerprint.
			return "";
		}
	}

	/**
	 * The app as the server knows it: package, version and signing fingerprint.
	 */
	public static String getApkInfo(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Example: package "p", version "v" and fingerprint "F" give "p#v#F"; a failed version
		// lookup gives "p##F".
		return context.getPackageName() + "#" + version + "#" + getAppAuthority(context);
	}

	/**
	 * An id made once for this install and kept in the app's private preferences.
	 */
	public static String getAppUnique(Context context) {
		SharedPreferences sp = context.getSharedPreferences("appinfo", Context.MODE_PRIVATE);
		String unique = sp.getString("unique", "");
		// Only the first call makes an id; later calls read the stored one, so it stays the same
		// until the app's data is cleared.
		if (unique.isEmpty()) {
			unique = UUID.randomUUID().toString();
			// commit writes to disk synchronously, so the id is stored before it is returned.
			sp.edit().putString("unique", unique).commit();
		}
		return unique;
	}

	/**
	 * The CA client's licence text; empty when the app ships none.
	 */
	public static String getAppCaLicense(Context context) {
		try {
			InputStream in = context.getAssets().open(CA_LICENSE_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// trim drops surrounding whitespace such as a trailing newline in the asset.
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			return "";
		}
	}
}
