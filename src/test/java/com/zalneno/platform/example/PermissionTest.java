package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zalneno.platform.security.auth.ExceptionHandlerFilter;
import com.zalneno.platform.security.constants.SecurityConstants;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Job 4: URL permissions of a signed-in user. */
class PermissionTest extends ExampleHostTest {

	@Test
	void urlsAreGrantedAsUpmsSays() throws Exception {
		MockHttpSession session = signIn("ST-3");
		mvc.perform(get("/hello.json").session(session)).andExpect(status().isOk())
				.andExpect(header().string("X-Frame-Options", "SAMEORIGIN"))
				.andExpect(jsonPath("$.name").value("alice"))
				.andExpect(jsonPath("$.extendInfo.host").value("example"));
		mvc.perform(get("/admin.json").session(session)).andExpect(status().isForbidden());
		mvc.perform(get("/other.json").session(session))
				.andExpect(jsonPath("$.status").value("ERROR"))
				.andExpect(jsonPath("$.code").value(SecurityConstants.URL_NOGEXIT_OR_NOT_CONFIG));
	}

	@Test
	void otherIllegalArgumentIsNotSwallowed() {
		assertThrows(IllegalArgumentException.class, () -> new ExceptionHandlerFilter().doFilter(new MockHttpServletRequest(),
				new MockHttpServletResponse(), (request, response) -> { throw new IllegalArgumentException("bad value"); }));
	}

	@Test
	void ignoredUrlPassesWithoutSignIn() throws Exception {
		mvc.perform(get("/css/site.css")).andExpect(status().isNotFound());
	}
}
