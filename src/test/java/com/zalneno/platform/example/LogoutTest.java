package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Jobs 5 and 6: logout, and single sign-out passed on to the gateway. */
class LogoutTest extends ExampleHostTest {

	static String logoutRequest(String ticket) {
		return "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-1\" Version=\"2.0\">"
				+ "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
	}

	@Test
	void logoutEndsTheSessionAndGoesToCasLogout() throws Exception {
		MockHttpSession session = signIn("ST-4");
		mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl(server.url("/cas") + "/logout"));
		assertTrue(session.isInvalid());
	}

	@Test
	void singleSignOutEndsTheTicketsSessionAndNotifiesTheGateway() throws Exception {
		MockHttpSession session = signIn("ST-5");
		MockHttpSession other = signIn("ST-6");
		gatewayNotes.clear();
		mvc.perform(post("/login/cas").param("logoutRequest", logoutRequest("ST-5")));
		assertTrue(session.isInvalid());
		assertFalse(other.isInvalid());
		assertEquals("appName=example&apiKey=example-key&logoutRequest=" + URLEncoder.encode(logoutRequest("ST-5"), "UTF-8"),
				gatewayNotes.get(0));
	}
}
