package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;

/** The branches of jobs 2, 3, 4 and 6 under their other settings. */
@SpringBootTest(properties = {"dc.cas.authPomptType=false", "dc.cas.redirectCurrentUrl=true", "dc.cas.loginUrl=${dc.cas.casServerUrl}/login",
		"dc.sc.openSameorigin=false", "dc.cas.cluterLogoutPower=false"})
class OtherSettingsTest extends ExampleHostTest {

	@Test
	void anonymousRequestGets401WithSsoUrl() throws Exception {
		mvc.perform(get("/hello.json")).andExpect(status().isUnauthorized())
				.andExpect(header().doesNotExist("X-Frame-Options"))
				.andExpect(jsonPath("$.ssoUrl").value(server.url("/cas") + "/login?service=http%3A%2F%2Flocalhost%3A8080%2Flogin%2Fcas"));
	}

	@Test
	void signInReturnsToTheSavedRequestElseTarget() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/hello.json").session(session));
		mvc.perform(get("/login/cas?ticket=ST-7").session(session)).andExpect(redirectedUrl("http://localhost/hello.json"));
		mvc.perform(get("/login/cas?ticket=ST-8")).andExpect(redirectedUrl("http://localhost:8080/"));
	}

	@Test
	void singleSignOutWithoutClusterLeavesTheGatewayAlone() throws Exception {
		MockHttpSession session = signIn("ST-9");
		gatewayNotes.clear();
		mvc.perform(post("/login/cas").param("logoutRequest", LogoutTest.logoutRequest("ST-9")));
		assertTrue(session.isInvalid());
		assertTrue(gatewayNotes.isEmpty());
	}
}
