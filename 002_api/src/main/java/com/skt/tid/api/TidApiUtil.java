/*
 * Sends one service request to a remote API as an HTTP POST and turns the reply into a MessageVO.
 * An instance holds the host, port and timeouts. process builds a request MessageVO and serializes
 * it to JSON; when the crypt flag is "Y", the JSON is also passed through JWECryptoUtils with the
 * channel ID. It posts the result to /api/svc.if and reads the body back the same way. Failures
 * are not thrown to the caller: they come back as a MessageVO whose resultInfo holds IFH_2003 for
 * request-building errors or IFH_7001 for connection, status or reply errors.
 */
package com.skt.tid.api;

import com.skt.tid.api.util.JsonUtil;
import com.skt.tid.api.vo.DataListVO;
import com.skt.tid.api.vo.DataSetVO;
import com.skt.tid.api.vo.MessageVO;
import com.skt.tid.api.vo.ResultVO;
import com.skt.tid.auth.openid.jose.JOSEConfigurator;
import com.skt.tid.auth.openid.jose.crypto.utils.JWECryptoUtils;
import com.skt.tid.auth.openid.utils.URLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TidApiUtil {
	
	private String tidApiIp;
	private String tidApiPort;
	/**
	 * Connect timeout in milliseconds; it stays 3000 unless setConnectionTimeout is given a
	 * non-null value.
	 */
	private int connectionTimeout = 3000;
	private Integer readTimeout = null; // null : 응답대기 TimeOut 을 사용하지 않음.
	private static final String CLASSPATH_URL_PREFIX = "classpath:";
	
	/**
	 * A null or empty port falls back to "80", so new TidApiUtil(host, "") posts to host:80.
	 */
	public TidApiUtil(String tidApiIp, String tidApiPort) {
		this.tidApiIp = tidApiIp;
		if(tidApiPort == null || tidApiPort.length() < 1) {
			this.tidApiPort = "80";
		}else {
			this.tidApiPort = tidApiPort;
		}
	}
	
	/**
	 * Passes the URL resolved from privateKeyLocation to JOSEConfigurator.configure before any
	 * request is made; the two-argument constructor skips this step.
	 */
	public TidApiUtil(String tidApiIp, String tidApiPort, String privateKeyLocation) {
		this(tidApiIp, tidApiPort);
		JOSEConfigurator.configure(URLUtils.getURLByLocation(privateKeyLocation));
	}
	
	/**
	 * Single-record form; the list argument becomes null, so the request carries an empty
	 * dataSetList.
	 */
	public MessageVO process(String tidChannelId, String serviceId, String tidCryptYn, DataSetVO decodeDataSet) {
		return this.process(tidChannelId, serviceId, tidCryptYn, decodeDataSet, null);
	}
	
	/**
	 * List form; the record argument becomes null, so the request carries an empty dataSet.
	 */
	public MessageVO process(String tidChannelId, String serviceId, String tidCryptYn, List<DataListVO> decodeDataSetList) {
		return this.process(tidChannelId, serviceId, tidCryptYn, null, decodeDataSetList);
	}
	
	/**
	 * Null channel and service IDs are sent as empty strings. The crypt flag is compared after
	 * upper-casing, so "y" and "Y" both take the encrypted path.
	 */
	public MessageVO process(String tidChannelId, String serviceId, String tidCryptYn, DataSetVO decodeDataSet, List<DataListVO> decodeDataSetList) {
		tidChannelId = tidChannelId == null ? "" : tidChannelId;
		serviceId    = serviceId == null ? "" : serviceId;
		
		MessageVO resData = new MessageVO();

		MessageVO reqData = new MessageVO();
		reqData.setServiceId(serviceId);
		// Null inputs are replaced with empty containers, so the JSON holds empty objects rather
		// than nulls.
		reqData.setDataSet(decodeDataSet != null ? decodeDataSet : new DataSetVO());
		reqData.setDataSetList(decodeDataSetList != null ? decodeDataSetList : new ArrayList<DataListVO>());
		

		String reqJson = "";
		// Set before anything can fail, so even an error result names the requested service.
		resData.setServiceId(serviceId);

		// A serialization or encryption failure ends the call here with IFH_2003, before any
		// connection is opened.
		try {
			if (tidCryptYn != null && "Y".equals(tidCryptYn.toUpperCase())) {
				reqJson = encodeMessage(tidChannelId,  reqData);
			} else {
				reqJson = JsonUtil.beanToJson(reqData);
			}
		} catch (Exception e) {
			resData.setResultInfo(
					new ResultVO("IFH_2003", "요청 메시지의 파라미터가 정상적이지 않습니다. : " + e.getMessage()));
			return resData;
		}

		String tidApiUrl = "http://" + tidApiIp + ":" + tidApiPort + "/api/svc.if";
		HttpURLConnection connection = null;
		DataOutputStream wr = null;
		try {
			URL url = new URL(tidApiUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("TID_CHANNEL_ID", tidChannelId);
			// The header carries the upper-cased flag, or "N" when the flag is null.
			connection.setRequestProperty("TID_CRYPT_YN", tidCryptYn == null ? "N" : tidCryptYn.toUpperCase());
			connection.setDoOutput(true);
			connection.setDefaultUseCaches(false);
			connection.setConnectTimeout(connectionTimeout);
			if (readTimeout != null) {
				connection.setReadTimeout(readTimeout.intValue());
			}

			// The body is written as UTF-8 and the stream is closed before getResponseCode, which
			// sends the request and waits for the status.
			wr = new DataOutputStream(connection.getOutputStream());
			wr.write(reqJson.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			int responseCode = connection.getResponseCode();
			// Only status 200–399 goes on to read the body. For example, a 404 yields IFH_7001
			// with the status and reason text, and the body is never read.
			if (responseCode < 200 || responseCode >= 400 ) { // 통신연결 실패.
				resData.setResultInfo(new ResultVO("IFH_7001", "통합ID API 시스템 연결실패 => [" + responseCode + "] : "
						                                           + connection.getResponseMessage()));
			}else {
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String inputLine;
					StringBuffer response = new StringBuffer();

					// readLine drops line breaks, so the whole body is joined into one string
					// before it is decoded.
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}

					String result = response.toString();

					// In encrypted mode, a body that fails to decrypt is parsed as plain JSON
					// instead, so an unencrypted reply is still accepted.
					if (tidCryptYn != null && "Y".equals(tidCryptYn.toUpperCase())) {
						try {
							resData = this.decodeMessage(tidChannelId, result);
						} catch (Exception e) {
							resData = JsonUtil.jsonToBean(result, MessageVO.class);
						}
					}else {
						resData = JsonUtil.jsonToBean(result, MessageVO.class);
					}
				}catch(Exception e) {
					// Rethrown to the outer catch, which turns it into an IFH_7001 result.
					throw e;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ie) {
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Covers bad URLs, timeouts, I/O errors and JSON that does not parse; resData keeps
			// the service ID set earlier.
			resData.setResultInfo(new ResultVO("IFH_7001", "통합ID API 시스템 연결실패나 메시지 오류 : " + e.getMessage()));
		}
		return resData;
	}
	
	private String encodeMessage(String tidChannelId, MessageVO reqData)  throws Exception {
		return JWECryptoUtils.encrypt(tidChannelId, JsonUtil.beanToJson(reqData));
	}
	
	private MessageVO decodeMessage(String tidChannelId, String encodeMsg) throws Exception {
		
		return JsonUtil.jsonToBean(JWECryptoUtils.decrypt(tidChannelId, encodeMsg), MessageVO.class);
	}
	
	private String nvl(Object str, String rplStr) {
		if (str != null) return str.toString();
		return rplStr;
	}
	
	/**
	 * A null argument leaves the current value unchanged.
	 */
	public void setConnectionTimeout(Integer connTimeout) {
		if(connTimeout != null) {
			this.connectionTimeout = connTimeout.intValue();
		}
	}
	
	/**
	 * Until this receives a non-null value, no read timeout is set on the connection. Once set, it
	 * cannot be returned to null.
	 */
	public void setReadTimeout(Integer readTimeout) {
		if(readTimeout != null) {
			this.readTimeout = readTimeout;
		}
	}

	
	
}
