/*
 * Handles the receiving side of a sync exchange. getRequestData reads an encrypted body from a
 * servlet request, decrypts it with the channel ID and parses it into a list of SyncDataSet.
 * getResponseData runs the reverse order, serializing the list to JSON and then encrypting it.
 * Both directions pass the same channel ID to JWECryptoUtils.
 */
package com.skt.tid.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.skt.tid.api.util.JsonUtil;
import com.skt.tid.api.vo.SyncDataSet;
import com.skt.tid.auth.openid.jose.crypto.utils.JWECryptoUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TidSyncUtil {
	
	
	
	/**
	 * Reads the whole body into one string with line breaks dropped. Any read, decrypt or parse
	 * error reaches the caller after the reader is closed.
	 */
	public List<SyncDataSet> getRequestData(String tidChannelId, HttpServletRequest request) throws Exception {
		
		List<SyncDataSet> resultDataSet = new ArrayList<SyncDataSet>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(request.getReader());
			
			String inputLine;
			StringBuffer body = new StringBuffer();
	
			while ((inputLine = in.readLine()) != null) {
				body.append(inputLine);
			}
	
			String encoded64Body = body.toString();
			resultDataSet = this.decodeMessage(tidChannelId, encoded64Body);
		}catch(Exception e) {
			throw e;
		}finally {
			if (in != null) {
				try {
					in.close();
				}catch(Exception ie) {}
			}
		}
		return resultDataSet;
	}
	
	public String getResponseData(String tidChannelId, List<SyncDataSet> syncDataSets) throws Exception {
		return this.encodeMessage(tidChannelId, syncDataSets);
	}
	
	
	private String encodeMessage(String tidChannelId, List<SyncDataSet> syncDataSets)  throws Exception {
		return JWECryptoUtils.encrypt(tidChannelId, JsonUtil.beanToJson(syncDataSets));
	}
	
	/**
	 * The anonymous TypeReference keeps the ArrayList<SyncDataSet> element type at runtime, so
	 * Jackson builds SyncDataSet objects rather than plain maps.
	 */
	private List<SyncDataSet> decodeMessage(String tidChannelId, String encodeMsg) throws Exception {
		TypeReference<ArrayList<SyncDataSet>> typeRef = new TypeReference<ArrayList<SyncDataSet>>(){};
		return JsonUtil.jsonToBean(JWECryptoUtils.decrypt(tidChannelId, encodeMsg), typeRef);
	}

}
