/*
 * Tests TidApiUtil against a TidApiServer that is started once per class on a free port. That
 * server echoes each request back with result code IFH_1001. The call helper sends one fixed
 * request, and assertEcho checks the echo for both plain and JWE-encrypted exchanges. Small
 * one-off HttpServers answer with a fixed status and body, to cover failures and an unencrypted
 * reply. The last test round-trips sync data through TidSyncUtil.
 */
package com.skt.tid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.skt.tid.api.example.TidApiExample;
import com.skt.tid.api.vo.DataListVO;
import com.skt.tid.api.vo.DataSetVO;
import com.skt.tid.api.vo.MessageVO;
import com.skt.tid.api.vo.SyncDataSet;
import com.skt.tid.auth.openid.jose.crypto.utils.JWECryptoUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.apiserver.TidApiServer;

public class TidApiUtilTest {

	private static final String CHANNEL = "TESTCHANNEL";
	private static TidApiServer server;
	private static String port;

	@BeforeClass
	public static void startServer() throws Exception {
		// loadKeys(null) reads /tid-api-keys.json from the class path, the same set the clients
		// below load as classpath:tid-api-keys.json, so both ends hold the same channel keys; port
		// 0 lets the OS pick a free port.
		server = new TidApiServer(0, TidApiServer.loadKeys(null));
		// start returns the port actually bound.
		port = String.valueOf(server.start());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private MessageVO call(TidApiUtil api, String cryptYn) {
		DataSetVO dataSet = new DataSetVO();
		dataSet.put("name", "홍길동");
		dataSet.put("id", "abc");
		// The Korean values make the echo check that non-ASCII text survives the trip in both
		// directions.
		return api.process(CHANNEL, "SVC_NEW_01", cryptYn, dataSet, Arrays.asList(new DataListVO("k", "값")));
	}

	private void assertEcho(MessageVO res) {
		assertEquals("IFH_1001", res.getResultInfo().getResultCd());
		assertEquals("SVC_NEW_01", res.getServiceId());
		assertEquals("홍길동", res.getDataSet().get("name"));
		assertEquals("abc", res.getDataSet().get("id"));
		assertEquals("값", res.getDataSetList().get(0).get("k"));
		assertEquals(CHANNEL, res.getRequestChnlId());
	}

	@Test
	public void plainJsonRequestReturnsServerMessage() throws Exception {
		assertEcho(call(new TidApiUtil("127.0.0.1", port, "classpath:tid-api-keys.json"), "N"));
		// no crypt flag sends plain JSON too, and the answer with its data list serializes
		MessageVO res = call(new TidApiUtil("127.0.0.1", port, "classpath:tid-api-keys.json"), null);
		assertEcho(res);
		// writeObject throws NotSerializableException if MessageVO, or anything it holds such as a
		// data list row, is not Serializable.
		new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(res);
	}

	@Test
	public void encryptedRequestIsDecryptedBothWays() {
		TidApiUtil api = new TidApiUtil("127.0.0.1", port, "classpath:tid-api-keys.json");
		api.setConnectionTimeout(2000);
		api.setReadTimeout(2000);
		assertEcho(call(api, "Y"));
	}

	@Test
	public void unreachableServerOrErrorStatusGivesIfh7001() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		java.net.ServerSocket dead = new java.net.ServerSocket(0);
		int freePort = dead.getLocalPort();
		dead.close();
		assertEquals("IFH_7001", call(new TidApiUtil("127.0.0.1", String.valueOf(freePort)), "N").getResultInfo().getResultCd());
		HttpServer failing = server(503, "");
		try {
			assertEquals("IFH_7001", call(new TidApiUtil("127.0.0.1", String.valueOf(failing.getAddress().getPort())), "N")
					.getResultInfo().getResultCd());
		} finally {
			failing.stop(0);
		}
	}

	private static HttpServer server(int status, String body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/svc.if", ex -> {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			// For HttpExchange, -1 means no body and 0 would mean a chunked body, so an empty body
			// must be sent as -1.
			ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		return http;
	}

	@Test
	public void encryptedRequestFallsBackToPlainJsonReply() throws Exception {
		// This server ignores the request and answers unencrypted JSON, so the Y request checks
		// that a reply that is not a JWE is still read.
		HttpServer plain = server(200,
				"{\"serviceId\":\"PLAIN\",\"resultInfo\":{\"resultCd\":\"IFH_1001\",\"resultMsg\":\"ok\"}}");
		try {
			MessageVO res = new TidApiUtil("127.0.0.1", String.valueOf(plain.getAddress().getPort()),
					"classpath:tid-api-keys.json").process(CHANNEL, "SVC", "Y", new DataSetVO());
			assertEquals("PLAIN", res.getServiceId());
			assertEquals("IFH_1001", res.getResultInfo().getResultCd());
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void syncRequestAndResponseRoundTrip() throws Exception {
		// The instance is discarded; only its construction with the key file, before
		// JWECryptoUtils is used on CHANNEL, matters to this test.
		new TidApiUtil("127.0.0.1", port, "classpath:tid-api-keys.json");
		String jwe = JWECryptoUtils.encrypt(CHANNEL, "[{\"syncSeq\":\"7\",\"syncData\":{\"userId\":\"김철수\"}}]");
		TidSyncUtil sync = new TidSyncUtil();
		List<SyncDataSet> got = sync.getRequestData(CHANNEL, TidApiExample.requestWithBody(jwe));
		assertEquals("7", got.get(0).getSyncSeq());
		assertEquals("김철수", got.get(0).getSyncData().get("userId"));
		String answer = sync.getResponseData(CHANNEL, got);
		// The reply is matched as exact text, with a space on each side of the colon, so a change
		// in the JSON layout fails the check.
		assertTrue(JWECryptoUtils.decrypt(CHANNEL, answer).contains("\"resultCd\" : \"1\""));
	}
}
