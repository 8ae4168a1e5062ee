package com.zalneno.platform.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import okhttp3.HttpUrl;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Job 3 with proxy tickets: validation at proxyValidate, and the PGT received at /proxyCallback. */
@SpringBootTest(properties = "dc.cas.useProxyTicket=true")
class ProxyTicketTest extends ExampleHostTest {

	@Autowired
	ProxyGrantingTicketStorage proxyGrantingTicketStorage;

	@Test
	void ticketIsValidatedWithPgtUrlAndThePgtIsStored() throws Exception {
		signIn("ST-10");
		HttpUrl validation = casRequests.get(casRequests.size() - 1).getRequestUrl();
		assertEquals("/cas/proxyValidate", validation.encodedPath());
		assertEquals("http://localhost:8080/proxyCallback", validation.queryParameter("pgtUrl"));
		mvc.perform(get("/proxyCallback").param("pgtIou", "PGTIOU-2").param("pgtId", "PGT-2"));
		assertEquals("PGT-2", proxyGrantingTicketStorage.retrieve("PGTIOU-2"));
	}
}
