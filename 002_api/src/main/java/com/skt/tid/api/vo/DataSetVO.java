/*
 * An insertion-ordered String-keyed map; initDataSet empties it and leaves exactly one entry.
 */
package com.skt.tid.api.vo;

import java.util.LinkedHashMap;

public class DataSetVO extends LinkedHashMap<String, Object>  {

	private static final long serialVersionUID = 2017814948614686351L;
	
	public void initDataSet(String key, Object value) {
		this.clear();
		super.put(key, value);
	}
}
