/*
 * Builds the beans for CAS single sign-on and URL authorization that SecurityConfigurer wires into
 * its filter chain, taking settings from the bound CasProperties and SecureProperties. Factory
 * methods call each other, and because the class is a full @Configuration those calls return the
 * shared singleton beans, not fresh objects, so the validator, provider and entry point all see
 * one ServiceProperties and one ticket storage. Login goes from the entry point to the CAS server
 * and back through the ticket validator and provider. The provider loads the user through the
 * user-details wrapper, and each request is then judged by the metadata source and the unanimous
 * voters.
 */
package com.zalneno.platform.security.config;

import com.zalneno.platform.security.auth.CustomCasAuthenticationEntryPoint;
import com.zalneno.platform.security.auth.CustomMetadataSource;
import com.zalneno.platform.security.auth.CustomUrlVoter;
import com.zalneno.platform.security.auth.CustomUserDetailService;
import com.zalneno.platform.security.auth.RestAuthenticationSuccessHandler;
import com.zalneno.platform.security.logout.SingleSignOutFilter;
import com.zalneno.platform.security.properties.CasProperties;
import com.zalneno.platform.security.properties.SecureProperties;
import com.zalneno.platform.security.user.IUserInfoAppender;
import com.google.common.collect.Lists;

import java.util.List;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.UnanimousBased;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.session.HttpSessionEventPublisher;

/**
 * 权限的属性配置
 */
@Configuration
@AutoConfigureBefore(SecurityConfigurer.class)
@EnableConfigurationProperties({SecureProperties.class, CasProperties.class})
public class SecurityBeanConfigurer {
	@Autowired
	private CasProperties casProperties;
	@Autowired
	private SecureProperties secureProperties;
	// Optional: when no IUserInfoAppender bean exists this stays null and is handed to the user
	// details service as null.
	@Autowired(required = false)
	private IUserInfoAppender userInfoAppender;

	@Bean(name = "userDetailsService")
	public UserDetailsService userDetailsService() {
		CustomUserDetailService userDetailService = new CustomUserDetailService();
		userDetailService.setSecureProperties(secureProperties);
		userDetailService.setUserInfoAppender(userInfoAppender);
		return userDetailService;
	}

	@Bean(name = "serviceProperties")
	public ServiceProperties serviceProperties() {
		ServiceProperties serviceProperties = new ServiceProperties();
		// CAS redirects back to this URL with the ticket, and the validator checks the ticket
		// against the same service value.
		serviceProperties.setService(casProperties.getLoginSuccessBackUrl()); // 客户端的登录成功跳转页
		// With renew off, the CAS server may complete login from an existing single sign-on
		// session instead of asking for credentials again.
		serviceProperties.setSendRenew(false);
		return serviceProperties;
	}

	@Bean(name = "authenticationUserDetailsService")
	public AuthenticationUserDetailsService authenticationUserDetailsService() {
		// Adapts the name-based service to the token-based interface CasAuthenticationProvider
		// needs; the user is looked up by the token's name, which for CAS is the validated
		// principal.
		UserDetailsByNameServiceWrapper wrapper = new UserDetailsByNameServiceWrapper();
		wrapper.setUserDetailsService(userDetailsService());
		return wrapper;
	}

	@Bean(name = "ticketValidator")
	public TicketValidator ticketValidator() {
		TicketValidator ticketValidator = null;
		// Proxy mode validates proxy tickets and can obtain proxy-granting tickets; otherwise only
		// plain service tickets are checked against the same CAS server URL.
		if (casProperties.isUseProxyTicket()) {
			Cas20ProxyTicketValidator v = new Cas20ProxyTicketValidator(casProperties.getCasServerUrl());
			v.setProxyCallbackUrl(casProperties.getLocalAppUrl() + "/proxyCallback");
			// The same singleton storage goes to the CAS filter, where proxy-granting tickets
			// delivered to the callback are kept for this validator to read.
			v.setProxyGrantingTicketStorage(proxyGrantingTicketStorage());
			v.setAcceptAnyProxy(true); // 接受任何代理
			ticketValidator = v;
		} else {
			ticketValidator = new Cas20ServiceTicketValidator(casProperties.getCasServerUrl());
		}
		return ticketValidator;
	}

	@Bean(name = "proxyGrantingTicketStorage")
	public ProxyGrantingTicketStorage proxyGrantingTicketStorage() {
		// In-memory storage, so proxy-granting tickets live only in this JVM.
		return new ProxyGrantingTicketStorageImpl();
	}

	@Bean(name = "casAuthenticationProvider")
	public AuthenticationProvider casAuthenticationProvider() {
		CasAuthenticationProvider provider = new CasAuthenticationProvider();
		provider.setAuthenticationUserDetailsService(authenticationUserDetailsService());
		provider.setServiceProperties(serviceProperties());
		provider.setTicketValidator(ticketValidator());
		// The key's hash is stored in each CasAuthenticationToken this provider builds and is
		// checked when such a token is presented again; the provider requires a non-empty key.
		provider.setKey(casProperties.getProviderKey());

		return provider;
	}

	/**
	 * 实现 FilterInvocationSecurityMetadataSource 接口，该接口主要负责保存资源和权限的对应关系
	 */
	@Bean(name = "securityMetadataManager")
	public FilterInvocationSecurityMetadataSource metadataSource() throws InterruptedException {
		CustomMetadataSource metadataSource = new CustomMetadataSource();
		metadataSource.setSecureProperties(secureProperties);
		// Authority rules are loaded eagerly while the bean is created, before any request is
		// checked; an InterruptedException from the load fails context startup.
		metadataSource.loadMetadataSourceAuthority();
		return metadataSource;
	}

	/**
	 * 配置授权管理器，确定当前用户是否有权限访问当期 Url，当有权限的时候，就不做任何处理，如果没有权限，则会抛出异常
	 */
	@Bean(name = "authorizationManager")
	public UnanimousBased accessDecisionManager() {
		// Voters are asked in list order; the first deny vote throws AccessDeniedException, and
		// with all voters abstaining access is refused by default.
		List<AccessDecisionVoter<? extends Object>> decisionVoters = Lists.newArrayList();
		decisionVoters.add(authenticatedVoter());
		decisionVoters.add(customUrlVoter());
		return new UnanimousBased(decisionVoters);
	}

	@Bean
	public AuthenticatedVoter authenticatedVoter() {
		// Votes only on IS_AUTHENTICATED_* attributes and abstains on all others, leaving those to
		// the custom URL voter.
		return new AuthenticatedVoter();
	}

	@Bean
	public AccessDecisionVoter customUrlVoter() {
		CustomUrlVoter customUrlVoter = new CustomUrlVoter();
		customUrlVoter.setSecureProperties(secureProperties);
		return customUrlVoter;
	}

	/**
	 * cas登录切入入口
	 */
	@Bean
	public AuthenticationEntryPoint authenticationEntryPoint() {
		CustomCasAuthenticationEntryPoint entryPoint = new CustomCasAuthenticationEntryPoint();
		// Login URL and single sign-on URL are both taken from the same loginUrl property.
		entryPoint.setLoginUrl(casProperties.getLoginUrl());
		// Same ServiceProperties singleton as the provider, so the service sent to CAS on redirect
		// matches the one used in validation.
		entryPoint.setServiceProperties(serviceProperties());
		entryPoint.setAuthPomptType(casProperties.isAuthPomptType());
		entryPoint.setSsoUrl(casProperties.getLoginUrl());
		return entryPoint;
	}

	@Bean(name = "authenticationSuccsessHandler")
	public RestAuthenticationSuccessHandler authenticationSuccessHandler() {
		RestAuthenticationSuccessHandler authenticationSuccessHandler = new RestAuthenticationSuccessHandler();
		authenticationSuccessHandler.setDefaultTargetUrl(casProperties.getTargetUrl());
		authenticationSuccessHandler.setAlwaysUseDefaultTargetUrl(casProperties.isAlwaysTarget());
		authenticationSuccessHandler.setRedirectCurrentUrl(casProperties.isRedirectCurrentUrl());
		return authenticationSuccessHandler;
	}

	@Bean
	public SimpleUrlAuthenticationFailureHandler authenticationFailureHandler() {
		// No failure URL is set, so a failed login gets an HTTP 401 response instead of a
		// redirect.
		return new SimpleUrlAuthenticationFailureHandler();
	}

	@Bean
	public SecurityContextLogoutHandler securityContextLogoutHandler() {
		// Used by the request logout filter below; by default it invalidates the HTTP session and
		// clears the security context.
		return new SecurityContextLogoutHandler();
	}

	@Bean(name = "securityContextRepository")
	public SecurityContextRepository securityContextRepository() {
		return new HttpSessionSecurityContextRepository();
	}

	@Bean
	public ServletListenerRegistrationBean httpSessionEventPublisher() {
		// Publishes HTTP session creation and destruction as Spring application events for session
		// tracking.
		return new ServletListenerRegistrationBean(new HttpSessionEventPublisher());
	}
	
	@Bean(name = "casLogoutFilter")
	public SingleSignOutFilter casLogoutFilter() {
		SingleSignOutFilter casLogoutFilter = new SingleSignOutFilter();
		// Configured by setters here; SecurityWebConfigurer registers a separate instance at
		// servlet level that gets the same settings as init parameters.
		casLogoutFilter.setApiKey(casProperties.getApiKey());
		casLogoutFilter.setAppName(casProperties.getAppName());
		casLogoutFilter.setCluterLogoutPower(casProperties.getCluterLogoutPower());
		casLogoutFilter.setGatewayNotesUrl(casProperties.getGatewayNotesUrl());
		return casLogoutFilter;
	}
	

	@Bean(name = "requestCasLogoutFilter")
	public LogoutFilter requestCasLogoutFilter() {
		// After the handler runs the user is redirected to logoutUrl; the constructor's default
		// trigger URL is replaced next by logoutFilterProcessesUrl.
		LogoutFilter logoutFilter = new LogoutFilter(casProperties.getLogoutUrl(),
				new LogoutHandler[]{securityContextLogoutHandler()});
		logoutFilter.setFilterProcessesUrl(casProperties.getLogoutFilterProcessesUrl());
		return logoutFilter;
	}

}
