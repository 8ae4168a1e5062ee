package com.zalneno.platform.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zalneno.platform.security.constants.SecurityConstants;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The example host, with one mock server answering as UPMS (/upms), CAS (/cas) and the gateway (/gateway).
 * UPMS lists /hello.json and /admin.json and knows alice, granted /hello.json; CAS refuses the ticket ST-bad.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ExampleHostTest {

	static final MockWebServer server = new MockWebServer();
	static final List<RecordedRequest> casRequests = new CopyOnWriteArrayList<RecordedRequest>();
	static final List<String> gatewayNotes = new CopyOnWriteArrayList<String>();

	static {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getRequestUrl().encodedPath();
				if (path.matches("/cas/(service|proxy)Validate")) {
					casRequests.add(request);
					String ticket = request.getRequestUrl().queryParameter("ticket");
					String pgt = request.getRequestUrl().queryParameter("pgtUrl") == null ? ""
							: "<cas:proxyGrantingTicket>PGTIOU-1</cas:proxyGrantingTicket>";
					return new MockResponse().setBody("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
							+ ("ST-bad".equals(ticket) ? "<cas:authenticationFailure code=\"INVALID_TICKET\">refused</cas:authenticationFailure>"
							: "<cas:authenticationSuccess><cas:user>alice</cas:user>" + pgt + "</cas:authenticationSuccess>")
							+ "</cas:serviceResponse>");
				}
				if (path.equals("/gateway")) {
					gatewayNotes.add(request.getBody().readUtf8());
					return new MockResponse();
				}
				String body = request.getBody().readUtf8();
				if (!body.contains("account=alice") && path.endsWith("userInfo.json")) {
					return new MockResponse().setBody("{\"status\":\"ERROR\",\"code\":500,\"message\":\"no such account\"}");
				}
				String result = path.endsWith("userInfo.json") ? "{\"account\":\"alice\",\"password\":\"x\",\"name\":\"Alice\",\"roleList\":[\"reader\"]}"
						: path.endsWith("authApplication.json") ? "[\"/hello.json\"]" : "[\"/hello.json\",\"/admin.json\"]";
				return new MockResponse().setBody("{\"status\":\"OK\",\"code\":" + SecurityConstants.RESPONSE_CODE_OK + ",\"result\":" + result + "}");
			}
		});
		try {
			server.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void servers(DynamicPropertyRegistry registry) {
		registry.add("dc.sc.upmsUrl", () -> server.url("/upms").toString());
		registry.add("dc.cas.casServerUrl", () -> server.url("/cas").toString());
		registry.add("dc.cas.gatewayNotesUrl", () -> server.url("/gateway").toString());
	}

	@Autowired
	MockMvc mvc;

	MockHttpSession signIn(String ticket) throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/login/cas?ticket=" + ticket).session(session)).andExpect(status().isFound());
		return session;
	}
}
