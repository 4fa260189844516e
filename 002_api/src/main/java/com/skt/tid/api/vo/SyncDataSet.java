/*
 * One sync record: a sequence value, a String-to-String data map, and a result code and message.
 * The result starts as TidConst.SUCCESS with an empty message, so a record reads as successful
 * unless setResultInfo or setResultCd changes it.
 */
package com.skt.tid.api.vo;

import com.skt.tid.api.TidConst;

import java.util.HashMap;
import java.util.Map;

public class SyncDataSet {
	
	private String syncSeq;
	private Map<String, String> syncData = new HashMap<String, String>();
	private String resultCd = TidConst.SUCCESS;
	private String resultMsg = "";
	
	public SyncDataSet() {}
	
	public SyncDataSet(String syncSeq) {
		this.syncSeq = syncSeq;
		this.syncData = new HashMap<String, String>();
	}
	
	/**
	 * Stores the caller's map by reference, so later addDataSet calls write into that same map.
	 */
	public SyncDataSet(String syncSeq, Map<String, String> syncData) {
		this.syncSeq = syncSeq;
		this.syncData = syncData;
	}
	
	public void addDataSet(String name, String value) {
		this.syncData.put(name, value);
	}
	
	/**
	 * Sets code and message together; for example, setResultInfo(TidConst.FAIL, msg) marks this
	 * record as failed.
	 */
	public void setResultInfo(String resultCd, String resultMsg) {
		this.resultCd = resultCd;
		this.resultMsg = resultMsg;
	}

	public String getSyncSeq() {
		return syncSeq;
	}

	public void setSyncSeq(String syncSeq) {
		this.syncSeq = syncSeq;
	}

	public Map<String, String> getSyncData() {
		return syncData;
	}

	public void setSyncData(Map<String, String> syncData) {
		this.syncData = syncData;
	}

	public String getResultCd() {
		return resultCd;
	}

	public void setResultCd(String resultCd) {
		this.resultCd = resultCd;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	
	
	
}
