/*
 * Serializable pair of a result code and its message, built either at once through the
 * two-argument constructor or empty and then filled in through the setters.
 */
package com.skt.tid.api.vo;

import java.io.Serializable;

public class ResultVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resultCd;
	private String resultMsg;

	public ResultVO() {}

	public ResultVO(String resultCd, String resultMsg) {
		this.resultCd = resultCd;
		this.resultMsg = resultMsg;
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
