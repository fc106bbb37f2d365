package com.itrus.raapi.implement;

import android.content.Context;

/**
 * Stand-in for the outside CA client library (a native client, not served by any registry).
 * It holds only the members the app calls. Its licence check refuses every licence, and without
 * a licence every other call fails, with getLastErrInfo saying why: no key, setting or caller
 * passes it.
 */
public class ClientForAndroid {
	private static ClientForAndroid instance;
	private String lastErrInfo = "";

	public static synchronized ClientForAndroid getInstance(Context context) {
		if (instance == null)
			instance = new ClientForAndroid();
		return instance;
	}

	/** Always refuses: this stand-in holds no licence that a licence could be checked against. */
	public int setLicense(String license) {
		lastErrInfo = ":license refused";
		return -1;
	}

	private int refused() {
		lastErrInfo = ":no valid license";
		return -1;
	}

	public String getLastErrInfo() {
		return lastErrInfo;
	}

	public int setSystemDBDir(String dir) {
		return refused();
	}

	public int verifyUserPIN(String pin) {
		return refused();
	}

	public int setAdminPIN(String oldPin, String newPin) {
		return refused();
	}

	public int initUserPIN(String adminPin, String userPin) {
		return refused();
	}

	public String genCSR(String userName, String email, String ou, String o, int keyLength, String keyType) {
		refused();
		return "";
	}

	public String signMessage(String data, String signatureAlgorithm, String digestAlgorithm, int isBase64) {
		refused();
		return "";
	}

	public int verifyMessage(String data, String signMessage, String signatureAlgorithm, String digestAlgorithm,
			int isBase64) {
		return refused();
	}

	public String encryptMessageWithP7EnvelopedData(String data, String algorithm) {
		refused();
		return "";
	}

	public String decryptMessageWithP7EnvelopedData(String data, String algorithm) {
		refused();
		return "";
	}

	public int importCert(String cert) {
		return refused();
	}

	public int importCertWithNickname(String cert, String nickname) {
		return refused();
	}

	public int certExpireRemind(String index) {
		return refused();
	}

	public String getCertSerialNumber(String index) {
		refused();
		return "";
	}

	public int deleteCertBySerialNumber(String serialNumber) {
		return refused();
	}

	public String getCertNickName(String index) {
		refused();
		return "";
	}

	public String[] filterCert(String issuer, String subject, String serialNumber, int keyUsage, int type) {
		refused();
		return new String[0];
	}
}
