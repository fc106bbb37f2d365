/*
 * Wraps one ClientForAndroid certificate client in a process-wide singleton. setCaBaseInfo must
 * succeed first for a given directory: it sets the license, points the client at a per-user
 * database folder under the app's files directory and verifies the "admin" PIN. Only then do CSR
 * generation, signing, verification, envelope encryption and decryption, and certificate import,
 * lookup, expiry and deletion act on that database. Certificates are picked by the strings "0" and
 * "1", and the field pubKey is imported under the nickname "cdsiyh", which hasPublicKey later
 * checks.
 */
package com.pelronor.si.cd.ca;

import android.content.Context;
import android.text.TextUtils;

import com.itrus.raapi.implement.ClientForAndroid;
import com.pelronor.bcpcs.util.AppInfoUtil;
import com.pelronor.bcpcs.util.MyLog;

import java.io.File;
import java.util.ArrayList;

public class IkeyManager {
	private ClientForAndroid clientForiKey;
	/**
	 * Created on the first getInstance call; the context passed then is the one kept for good.
	 */
	private static IkeyManager instance;
	private Context context;
	private static final String CADBDIR = "itruscadb";
	/**
	 * The directory last set up. Any failed step resets it to null, so the next call runs the
	 * whole sequence again instead of skipping it.
	 */
	private String nowDir;
	private String pubKey = "MIIEeDCCA+GgAwIBAgIUDT0dlJ3i0wv6KfjVDBZ6V4IYAAAwDQYJKoZIhvcNAQEFBQAwggFiMQ0wCwYDVQQGHgQAQwBOMSswKQYDVQQKHiJW213ddwFlcFtXi8FOZouki8F7oXQGTi1fw2cJllBRbFP4MS8wLQYDVQQLHiYAQwBoAGkAbgBhACAAVAByAHUAcwB0ACAATgBlAHQAdwBvAHIAazF3MHUGA1UECx5uAFQAZQByAG0AcwAgAG8AZgAgAHUAcwBlACAAYQB0ACAAaAB0AHQAcABzADoALwAvAHcAdwB3AC4AaQB0AHIAdQBzAC4AYwBvAG0ALgBjAG4ALwBjAHQAbgByAHAAYQAgACgAYwApADIAMAAwADgxXzBdBgNVBAseVgBDAGwAYQBzAHMAIAAyACAARQBuAHQAZQByAHAAcgBpAHMAZQAgAEkAbgBkAGkAdgBpAGQAdQBhAGwAIABTAHUAYgBzAGMAcgBpAGIAZQByACAAQwBBMRkwFwYDVQQDHhAAUwBDAEUARwBCACAAQwBBMB4XDTE2MDcwNDAwMDAwMFoXDTIwMDcwMjIzNTk1OVowgf0xPDA6BgNVBAoMM+Wbm+W3neecgeaVsOWtl+ivgeS5puiupOivgeeuoeeQhuS4reW/g+aciemZkOWFrOWPuDERMA8GA1UECwwIU0NFR0IgQ0ExIzAhBgkqhkiG9w0BCQEWFHNlcnZpY2VAc2ljY2EuY29tLmNuMRswGQYDVQQLDBJJRDM6T3JnYW5pemF0aW9uYWwxDzANBgNVBAsMBk5PLjM6MzEXMBUGA1UECwwOTk8uMTo3NTU5NjM3NDUxEjAQBgNVBAQMCTc1NTk2Mzc0NTEqMCgGA1UEAwwh5oiQ6YO95biC5Lq656S+5pWw5o2u5byA5pS+5bmz5Y+wMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDeQA2Ajwap08kYvEvyLRMjmv+QEcFAVZPHZSrCggCxadJrxOItI1z6POMFpFpoFoIonjgyk9lfsgRUWdx+1UHYkD4NRQAOva9gJTk0uG0IZJhBEEjQCOj8CYmIcEGgEnzvk5khiE2qNSRCL/FnMvlz0DPRfMNhqdvAmoUzyhMCHwIDAQABo4GMMIGJMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgWgMG8GA1UdHwRoMGYwZKBioGCGXmh0dHA6Ly9pY2EtcHVibGljLml0cnVzLmNvbS5jbi9jZ2ktYmluL2l0cnVzY3JsLmRvP0NBPUJCNDM5RTJGOTFBOTY2NzU5OUIxRUQzNDk0NkIwNDgyNEQzNjFFMDMwDQYJKoZIhvcNAQEFBQADgYEACnCs8xevLdF+dq2sW6laN2q/d0wfBfCl/FaZv1M2LPuBp2tfNko5Yh+q6U+OuCE1dto19xkZiFO8Nx3UkiEYyFt03Wu3C4FTJOvs7XojDofv0AtgOf0fD2wv6idOhbRG9sELzEUKwgkwur7cNmlSrPl2Quti3NQDj2FvEmJvVXQ=";

	private IkeyManager(Context context){
		this.context = context;
		clientForiKey = ClientForAndroid.getInstance(context);
	}
	
	public static IkeyManager getInstance(Context context){
		if(instance == null){
			// Later calls return this same object and ignore their context argument.
			instance = new IkeyManager(context);
		}
		return instance;
	}
	
	/**
	 * 设置iKey基础信息
	 * @param caSaveDir 保存目录
	 * @return true成功
	 * @throws IKeyException
     */
	public boolean setCaBaseInfo(String caSaveDir) throws IKeyException{
		// Repeating the current directory skips every step and returns true. caSaveDir must not be
		// null, since equals is called on it.
		if(!caSaveDir.equals(nowDir)){
			nowDir = caSaveDir;
			if (clientForiKey == null){ 
	    		nowDir = null; 
	    		throw new IKeyException("ClientForAndroid init failed!"); 
	    	}

	    	String name = AppInfoUtil.getAppCaLicense(context);
	    	if(clientForiKey.setLicense(name) != 0){ 
	    		nowDir = null; 
	    		throw new IKeyException("setLicense error"+getLastErrorInfo());
	    	} 

	    	String caPath = getCaSavePath(context, caSaveDir);
	    	if(clientForiKey.setSystemDBDir(caPath) != 0){
	    		nowDir = null; 
	    		throw new IKeyException("setSystemDBDir error:"+clientForiKey.getLastErrInfo());
	    	}
	    	// 检验管理员口令 set admin pin
	    	if (clientForiKey.verifyUserPIN("admin") == 3) { 
	    		if (clientForiKey.setAdminPIN("", "admin") != 0){
	    			nowDir = null;
	    			throw new IKeyException("setAdminPIN error");
		    	}
	    		if(clientForiKey.initUserPIN("admin", "admin") != 0){
	    			nowDir = null;
	    			throw new IKeyException("initUserPIN error");
		    	} 
	    		if(clientForiKey.verifyUserPIN("admin") != 0){
	    			nowDir = null;
	    			throw new IKeyException("verifyUserPIN error");
		    	} 
	    	}
	    	 
	    	// Runs on both paths, so after the code-3 branch the PIN is verified twice.
	    	if(clientForiKey.verifyUserPIN("admin") != 0){
	    		nowDir = null; 
	    		throw new IKeyException("verifyUserPIN error");
	    	}
		}
    	return true;
	}
	
	/**
	 * 生成CSR
	 * @return CSR字串
	 * @throws IKeyException
	 */
	public String genCSR(String userName,String userEmail,String ou,String o) throws IKeyException{
		long s=System.currentTimeMillis();
		// Asks for a 2048-bit RSA key; an empty or null result is turned into an exception
		// carrying the client's last error text.
		String CSR = clientForiKey.genCSR(userName, userEmail, ou, o, 2048, "RSA");
    	if (TextUtils.isEmpty(CSR)){
    		throw new IKeyException("genCSR error"+clientForiKey.getLastErrInfo());
    	}
    	long e=System.currentTimeMillis();
    	// Logs the elapsed milliseconds of key and request generation.
    	MyLog.d("---------cust time----- :"+String.valueOf(e-s));
		return CSR;
	}
	
	/**
	 * 原文签名
	 * @param data 原文
	 * @return 签名字串
	 */
	public String signData(String data){
		// Signing passes signature algorithm "1" with SHA1, and the result is left unencoded
		// (isBase64 = 2).
		String signatureAlgorithm = "1";
		String digestAlgorithm = "SHA1";
		//isBase64:签名结果是否Base64编码。1-是，2-否。
		int isBase64 = 2;
		String signature = clientForiKey.signMessage(data, signatureAlgorithm,
					digestAlgorithm, isBase64);
		return signature;
	}
	
	/**
	 * 验签
	 * @param srcData 原文
	 * @param signMessage 签名
	 * @return 验签结果码
	 */
	public int validateSignData(String srcData,String signMessage){
		String signatureAlgorithm = "0";
		String digestAlgorithm = "MD5";
		// isBase64:签名结果是否Base64编码。1-是，2-否。
		int isBase64 = 2;
		// 验证签名.
		int result = clientForiKey.verifyMessage(srcData,
				signMessage, signatureAlgorithm, digestAlgorithm, isBase64);
		return result;
	}
	
	/**
	 * 数据加密
	 * @param data 原文
	 * @return 密文
	 */
	public String encrytData(String data){
		int algorithm = 0;
		// The numeric algorithm is passed as its decimal string, here "0".
		String encryptedData = clientForiKey.encryptMessageWithP7EnvelopedData(
				data, "" + algorithm);
		return encryptedData;
	}
	
	/**
	 * 数据解密
	 * @param encdata 密文
	 * @return 原文
	 */
	public String decryptData(String encdata){
		int algorithm = 1;
		// Decryption here passes "1", while decryptDataByServerPubKey passes "0".
		String decryptedData = clientForiKey.decryptMessageWithP7EnvelopedData(encdata, "" + algorithm);
		return decryptedData;
	}
	
	
	/**
	 * 用服务器公钥加密的数据
	 * @param encdata 密文
	 * @return 原文
	 */
	public String decryptDataByServerPubKey(String encdata){
		int algorithm = 0;
		String decryptedData = clientForiKey.decryptMessageWithP7EnvelopedData(encdata,"" + algorithm);
		return decryptedData;
	}
	
	/**
	 * 导入个人证书
	 * @return true成功
	 * @throws IKeyException
	 */
	public boolean importPersonCert(String data) throws IKeyException{
		if(clientForiKey.importCert(data) != 0){
			throw new IKeyException("importCert certSignBuf error"+clientForiKey.getLastErrInfo());
		}
		// The filter result is thrown away; the call only queries the certificate store after the
		// import.
		filterCert();
		return true;
	}
	
	/**
	 * 判断是否存在个人证书
	 * @return true存在 false不存在
	 */
	public boolean hasPersonCert(){
		String[] certList = filterCert();
		// Needs at least two entries; a list holding one certificate gives false.
		if(certList.length > 1){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断个人证书是否过期
	 * @return true已过期 false正常
	 */
	public boolean isPersonCertExpire(){
		int day = clientForiKey.certExpireRemind("1");
		// Remaining days of certificate "1"; for example 0 or -3 counts as expired, and 1 does
		// not.
		if(day <= 0 ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 删除个人证书
	 * @return true成功 false失败
	 */
	public boolean deletePersonCer(){
		// Deletes certificate "1" by its serial number; any nonzero return code gives false.
		String signSerialno = clientForiKey.getCertSerialNumber("1");
		int retCode = clientForiKey.deleteCertBySerialNumber(signSerialno);
		if (retCode == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取Ca数据库存放根路径
     */
	private String getCaBaseDbPath(Context context){
		// The root is <filesDir>/itruscadb. mkdir creates one level only, and the path is returned
		// whether or not creation succeeded.
		String path = context.getFilesDir().getAbsolutePath() + "/" + CADBDIR;
		File f=new File(path);
		   if(!f.exists()){
			   f.mkdir();  
		   }
		return f.toString();
	}

	/**
	 * 获取Ca数据库存储路径
     */
	private String getCaSavePath(Context context,String cadir){
		// Each user gets a subfolder of the root, named by the caller, usually from getCaSaveDir.
		File file=new File(getCaBaseDbPath(context) + "/" + cadir);  
		   if(!file.exists()){
			   file.mkdir();  
		   }
		return file.toString();
	}
	
	public ArrayList<String> getCaPaths(Context context){
		String basedir = getCaBaseDbPath(context);
		ArrayList<String> paths = new ArrayList<String>();
		File file=new File(basedir);  
		if(file.exists()){
			File[] fs = file.listFiles();
			for( int i = 0;i < fs.length ;i++) {
				if(fs[i].isDirectory()){
					// Only folder names are collected, not full paths, so they match the values
					// given to setCaBaseInfo.
					paths.add(fs[i].getName());
				}
			}
		}
		return paths;
	}
	
	public String getCaSaveDir(String userName){
		// Uses the decimal string of String.hashCode; for example "a" gives "97", and other names
		// can give negative values such as "-1234".
		return String.valueOf(userName.hashCode());
	}
	
	/**
	 * 获取iKey错误信息
	 * @return 错误信息
	 */
	public String getLastErrorInfo(){
		return clientForiKey.getLastErrInfo();
	}
	
	/**
	 * 导入公钥证书
	 * @return 成功true
	 */
	public boolean imporotPublicKey(){
		// Import and filter both run before the return code is checked, so the store is queried
		// even when the import fails.
		int retCode = clientForiKey.importCertWithNickname(pubKey,"cdsiyh");
		filterCert();
		if(retCode == 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 是否存在公钥证书
	 * @return true存在 false不存在
	 */
	public boolean hasPublicKey(){
		String[] certList = filterCert();
		// An empty store means no public certificate. Otherwise only the nickname of certificate
		// "0" is compared with the one used on import.
		if (certList.length <= 0) {
			return false;
		} else {
			String nickname = clientForiKey.getCertNickName("0");
			if (nickname.equals("cdsiyh")) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * 证书过滤
	 * @return 证书信息
	 */
	public String[] filterCert(){
		// Every lookup and count in this class goes through this one fixed filter call.
		return clientForiKey.filterCert("", "", "", 1,0);
	}
	
	/**
	 * 公钥证书是否过期
	 * @return true已过期 false正常
	 */
	public boolean isPublickExpire(){
		// Same rule as isPersonCertExpire, applied to certificate "0".
		int day = clientForiKey.certExpireRemind("0");
		if(day <= 0 ){
			return true;
		}else{
			return false;
		}
	}
}
