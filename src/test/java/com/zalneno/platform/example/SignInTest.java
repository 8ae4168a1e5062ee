package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zalneno.platform.security.auth.CustomUser;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;

/** Jobs 2 and 3: the sign-in prompt and the CAS login. */
class SignInTest extends ExampleHostTest {

	@Test
	void anonymousRequestIsRedirectedToCasLogin() throws Exception {
		mvc.perform(get("/hello.json")).andExpect(status().isFound())
				.andExpect(redirectedUrl(server.url("/cas") + "?service=http%3A%2F%2Flocalhost%3A8080%2Flogin%2Fcas"));
	}

	@Test
	void ticketSignsInTheUpmsUserAndRedirectsToTarget() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/login/cas?ticket=ST-1").session(session)).andExpect(redirectedUrl("http://localhost:8080/"));
		CustomUser user = (CustomUser) ((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication().getPrincipal();
		assertEquals("alice", user.getUsername());
		assertEquals(Collections.singleton("/hello.json"), AuthorityUtils.authorityListToSet(user.getAuthorities()));
		assertEquals("Alice", user.getExtendInfo().get("name"));
		assertEquals("reader", user.getExtendInfo().get("roleList"));
		assertEquals("example", user.getExtendInfo().get("host"));
	}

	@Test
	void goUrlWinsOverTarget() throws Exception {
		mvc.perform(get("/login/cas?ticket=ST-2").param("GOURL", "/admin.json")).andExpect(redirectedUrl("/admin.json"));
		mvc.perform(get("/login/cas?ticket=ST-2").param("GOURL", "http://elsewhere.example/")).andExpect(redirectedUrl("http://localhost:8080/"));
	}

	@Test
	void refusedTicketSignsNobodyIn() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/login/cas?ticket=ST-bad").session(session)).andExpect(status().isUnauthorized());
		assertNull(session.getAttribute("SPRING_SECURITY_CONTEXT"));
	}
}
