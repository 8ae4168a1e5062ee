/*
 * Registers two servlet-container components outside the Spring Security chain: the CAS client's
 * single sign-out session listener and a single sign-out filter mapped to every URL, ordered 1 and
 * 2. The filter is a fresh instance configured by init parameters from CasProperties, separate
 * from the casLogoutFilter bean used inside the security chain.
 */
package com.zalneno.platform.security.config;

import com.zalneno.platform.security.logout.SingleSignOutFilter;
import com.zalneno.platform.security.properties.CasProperties;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityWebConfigurer {

	@Autowired
	private CasProperties casProperties;

	@Bean
	public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> singleSignOutHttpSessionListener() {
		ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> listener =
				new ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>();
		listener.setEnabled(true);
		listener.setListener(new SingleSignOutHttpSessionListener());
		listener.setOrder(1);
		return listener;
	}

	@Bean
	public FilterRegistrationBean singleSignOutFilter() {
		FilterRegistrationBean filterRegistration = new FilterRegistrationBean();
		filterRegistration.setFilter(new SingleSignOutFilter());
		filterRegistration.setEnabled(true);
		filterRegistration.addUrlPatterns("/*");
		// cluterLogoutPower is always passed as text; the other three parameters are added only
		// when non-empty, so a blank setting leaves that parameter absent.
		filterRegistration.addInitParameter("cluterLogoutPower", String.valueOf(casProperties.getCluterLogoutPower()));
		if(StringUtils.isNotEmpty(casProperties.getGatewayNotesUrl())){
			filterRegistration.addInitParameter("gatewayNotesUrl", casProperties.getGatewayNotesUrl());
		}
		if(StringUtils.isNotEmpty(casProperties.getAppName())){
			filterRegistration.addInitParameter("appName", casProperties.getAppName());

		}
		if(StringUtils.isNotEmpty(casProperties.getApiKey())){
			filterRegistration.addInitParameter("apiKey", casProperties.getApiKey());
		}
		// Lower orders run first, so the filter comes after any registration with an order below
		// 2.
		filterRegistration.setOrder(2);
		return filterRegistration;
	}
}
