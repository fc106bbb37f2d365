/*
 * Holds the cakey, host and key settings, which decode parses from a JSON string with the shared
 * Gson instance.
 */
package com.pelronor.hybird.module.bcpcs;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

public class BcdpConfig{
	
	public String cakey;
	
	public String  host;
	
	public String  key;
	
	public BcdpConfig decode(String str){
		return MDGsonUtil.getInstance().fromJson(str, BcdpConfig.class);
	}
}
