package com.skt.tid.api;

public class TidConst {
	
	/**
	 * 동기화 처리요청 성공 코드
	 */
	public static final String SUCCESS = "1"; 
	
	/**
	 * 동기화 처리요청 실패 코드
	 */
	public static final String FAIL = "0";
	
	

}
