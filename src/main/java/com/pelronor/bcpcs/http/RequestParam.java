/*
 * Gathers what a multipart or form request may carry, as four independent maps filled by the add
 * and set methods. HttpService reads only the two file maps, to decide on multipart and to write
 * the files.
 */
package com.pelronor.bcpcs.http;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a request sends: text params, files (one a name, or several under one name) and headers.
 */
public class RequestParam {
	/**
	 * LinkedHashMap keeps insertion order, so single files are written in the order they were
	 * added.
	 */
	private final Map<String, String> reqStringParams = new LinkedHashMap<>();
	private final Map<String, String> reqFileParams = new LinkedHashMap<>();
	private final HashMap<String, Set<String>> reqFileSameName = new HashMap<>();
	private final Map<String, String> reqHeaders = new HashMap<>();

	public void addStringParam(String key, String value) {
		// A repeated key replaces the earlier value.
		reqStringParams.put(key, value);
	}

	public void addFileParam(String key, String path) {
		reqFileParams.put(key, path);
	}

	/** Each name's files go under that name; names given before stay. */
	public void setReqFileSameName(HashMap<String, Set<String>> sameName) {
		// putAll replaces a name's whole set when that name is given again rather than merging the
		// paths, and it stores the caller's Set objects themselves.
		reqFileSameName.putAll(sameName);
	}

	public Map<String, String> getReqStringParams() {
		// The live maps are returned, so changes made through these getters change what is sent.
		return reqStringParams;
	}

	public Map<String, String> getReqFileParams() {
		return reqFileParams;
	}

	public HashMap<String, Set<String>> getReqFileSameName() {
		return reqFileSameName;
	}

	public Map<String, String> getReqHeaders() {
		return reqHeaders;
	}
}
