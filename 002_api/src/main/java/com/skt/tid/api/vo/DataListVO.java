/*
 * One row of a MessageVO dataSetList: a DataSetVO of named values plus its own result info, which
 * defaults to IFH_1001. get and put read and write the row's dataSet directly.
 */
package com.skt.tid.api.vo;

import java.io.Serializable;

public class DataListVO implements Serializable {

	private static final long serialVersionUID = -4667095652888242278L;

	private DataSetVO dataSet = new DataSetVO();
	private ResultVO  resultInfo = new ResultVO("IFH_1001", "정상처리 되었습니다.");
	
	public DataListVO() {}
	
	/**
	 * Creates a row holding a single name/value entry.
	 */
	public DataListVO(String name, String value) {
		this.dataSet.put(name, value);
	}
	
	public DataSetVO getDataSet() {
		return dataSet;
	}
	public void setDataSet(DataSetVO dataSet) {
		this.dataSet = dataSet;
	}
	public ResultVO getResultInfo() {
		return resultInfo;
	}
	public void setResultInfo(ResultVO resultInfo) {
		this.resultInfo = resultInfo;
	}
	
	public Object get(String key) {
		return this.dataSet.get(key);
	}
	
	public void put(String key, String value) {
		this.dataSet.put(key, value);
	}
}
