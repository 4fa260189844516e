/*
 * The request and reply envelope used by TidApiUtil: a service ID, a single-record dataSet, a list
 * of rows, a resultInfo and a requesting channel ID. A new instance starts with empty containers
 * and result code IFH_1001. A reply parsed by Jackson that omits resultInfo therefore keeps that
 * default.
 */
package com.skt.tid.api.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageVO implements Serializable {

	private static final long serialVersionUID = -5837939484441452839L;

	private String serviceId;
	private DataSetVO dataSet = new DataSetVO();
	private List<DataListVO> dataSetList = new ArrayList<DataListVO>();
	private ResultVO  resultInfo = new ResultVO("IFH_1001", "정상처리 되었습니다.");

	private String requestChnlId;	//요청 채널 ID
	
	
	public MessageVO() { }

	public MessageVO(String serviceId) {
		this.serviceId = serviceId;
	}
	

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public DataSetVO getDataSet() {
		return dataSet;
	}

	public void setDataSet(DataSetVO dataSet) {
		this.dataSet = dataSet;
	}
	
	/**
	 * Replaces every existing entry with the single given one.
	 */
	public void initDataSet(String name, Object value) {
		this.dataSet.initDataSet(name, value);
	}
	
	public void addDataSet(String name, Object value) {
		this.dataSet.put(name, value);
	}
	
	public void clearDataSet() {
		this.dataSet.clear();
	}
	public void removeDataSet(String key) {
		this.dataSet.remove(key);
	}

	public List<DataListVO> getDataSetList() {
		return dataSetList;
	}
	
	public void setDataSetList(List<DataListVO> dataSetList) {
		this.dataSetList = dataSetList;
	}

	/**
	 * Adds to the current list, which may be the caller's list passed to setDataSetList.
	 */
	public void addDataSetList(DataListVO dataListVO) {
		this.dataSetList.add(dataListVO);
	}
	
	/**
	 * Swaps in a new list rather than clearing the old one, so a list handed in through
	 * setDataSetList is left unchanged.
	 */
	public void clearDataSetList() {
		this.dataSetList = new ArrayList<DataListVO>();
	}

	public ResultVO getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(ResultVO resultInfo) {
		this.resultInfo = resultInfo;
	}
	
	public String getRequestChnlId() {
		return requestChnlId;
	}

	public void setRequestChnlId(String requestChnlId) {
		this.requestChnlId = requestChnlId;
	}
	
	/**
	 * Builds a HashMap of the five fields. The containers are put by reference, so changes made
	 * through the map show up in this object, and the map's key order is not fixed.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("serviceId", serviceId);
		returnMap.put("dataSet", dataSet);
		returnMap.put("dataSetList", dataSetList);
		returnMap.put("resultInfo", resultInfo);
		returnMap.put("requestChnlId", requestChnlId);
		
		return returnMap;
	}
}
