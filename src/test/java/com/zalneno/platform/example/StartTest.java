package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/** Job 1: the start loads every URL of the application from UPMS. */
class StartTest extends ExampleHostTest {

	@Autowired
	FilterInvocationSecurityMetadataSource metadataSource;

	@Test
	void startHoldsTheUrlsUpmsListed() {
		assertEquals(Collections.singletonList(new SecurityConfig("/admin.json")),
				metadataSource.getAttributes(new FilterInvocation("/admin.json?x=1", "GET")));
		assertEquals(null, metadataSource.getAttributes(new FilterInvocation("/other.json", "GET")));
	}

	@Test
	void startFailsAfterMaxFailedCountErrorAnswers() throws Exception {
		try (MockWebServer upms = new MockWebServer()) {
			for (int i = 0; i < 3; i++) {
				upms.enqueue(new MockResponse().setBody("{\"status\":\"ERROR\",\"code\":500,\"message\":\"no\"}"));
			}
			Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(ExampleApplication.class).run(
					"--server.port=0", "--dc.sc.upmsUrl=" + upms.url("/upms"),
					"--dc.sc.customMetadataMaxFailedCount=3", "--dc.sc.customMetadataFailedWaitSeconds=0"));
			assertTrue(NestedExceptionUtils.getMostSpecificCause(e).getMessage()
					.contains("application attempt to get upms metadata failed after 0 seconds"));
			assertEquals(3, upms.getRequestCount());
		}
	}
}
