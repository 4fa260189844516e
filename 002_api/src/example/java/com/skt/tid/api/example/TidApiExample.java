/*
 * Sends one request to the API server in plain form and one encrypted, then passes a sync payload
 * through both sides of TidSyncUtil in memory. Each argument falls back to its own default, so
 * trailing ones may be left out. The sync half needs no server: requestWithBody wraps the produced
 * body in an HttpServletRequest that only supports getReader.
 */
package com.skt.tid.api.example;

import com.skt.tid.api.TidApiUtil;
import com.skt.tid.api.TidSyncUtil;
import com.skt.tid.api.vo.DataListVO;
import com.skt.tid.api.vo.DataSetVO;
import com.skt.tid.api.vo.MessageVO;
import com.skt.tid.api.vo.SyncDataSet;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 예제: T ID API 서버(stand-in)에 평문과 JWE 로 요청하고, 동기화 요청/응답을 한 번 주고받는다.
 * 인자: host port channelId keyLocation
 */
public class TidApiExample {

	public static void main(String[] args) throws Exception {
		// Positional arguments: with two given, for example, channelId is TESTCHANNEL and
		// keyLocation is the classpath key file.
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		String port = args.length > 1 ? args[1] : "18080";
		String channelId = args.length > 2 ? args[2] : "TESTCHANNEL";
		String keyLocation = args.length > 3 ? args[3] : "classpath:tid-api-keys.json";

		TidApiUtil api = new TidApiUtil(host, port, keyLocation);
		api.setConnectionTimeout(3000);
		api.setReadTimeout(5000);

		DataSetVO dataSet = new DataSetVO();
		dataSet.put("userId", "user01");
		dataSet.put("userName", "홍길동");
		// The same data set goes out with cryptYn N and then Y; each line prints the result code,
		// service id, data set and the first list entry's set.
		for (String cryptYn : new String[] {"N", "Y"}) {
			MessageVO res = api.process(channelId, "SVC_USER_INFO", cryptYn, dataSet,
					Arrays.asList(new DataListVO("phone", "010-0000-0000")));
			System.out.println("process(" + cryptYn + ") -> " + res.getResultInfo().getResultCd() + " "
					+ res.getServiceId() + " " + res.getDataSet() + " " + res.getDataSetList().get(0).getDataSet());
		}

		TidSyncUtil sync = new TidSyncUtil();
		SyncDataSet sent = new SyncDataSet("1");
		sent.addDataSet("userId", "user01");
		// getResponseData turns the one-entry sync list into a body for channelId, and
		// getRequestData reads it back from a request, printing the first entry's sequence and
		// data.
		String body = sync.getResponseData(channelId, Arrays.asList(sent));
		List<SyncDataSet> received = sync.getRequestData(channelId, requestWithBody(body));
		System.out.println("sync round trip -> " + received.get(0).getSyncSeq() + " " + received.get(0).getSyncData());
	}

	/** 서블릿 컨테이너 대신: 본문만 읽히는 요청 */
	public static HttpServletRequest requestWithBody(String body) {
		// The dynamic proxy answers only getReader, with a new reader over the body on each call;
		// every other method throws UnsupportedOperationException.
		return (HttpServletRequest) Proxy.newProxyInstance(TidApiExample.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, a) -> {
					if ("getReader".equals(method.getName())) {
						return new BufferedReader(new StringReader(body));
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
