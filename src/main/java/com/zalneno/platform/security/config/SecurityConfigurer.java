/*
 * Assembles the Spring Security filter chain for CAS login from the beans made in
 * SecurityBeanConfigurer. One authentication manager, built from the user details service and the
 * CAS provider, is shared by the URL interceptor and the custom CAS filter. Requests pass the
 * context persistence filter, the logout filters and the CAS ticket filter, then reach the
 * interceptor. It asks the metadata source for the URL's attributes and the unanimous manager for
 * a decision. URLs listed as ignored skip the whole chain.
 */
package com.zalneno.platform.security.config;

import com.zalneno.platform.security.auth.CustomCasAuthenticationFilter;
import com.zalneno.platform.security.auth.CustomSecurityContextPersistenceFilter;
import com.zalneno.platform.security.auth.ExceptionHandlerFilter;
import com.zalneno.platform.security.auth.RestAuthenticationSuccessHandler;
import com.zalneno.platform.security.logout.SingleSignOutFilter;
import com.zalneno.platform.security.properties.CasProperties;
import com.zalneno.platform.security.properties.SecureProperties;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.vote.UnanimousBased;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.context.SecurityContextRepository;

/**
 * 权限的配置
 */
@Configuration
@EnableWebSecurity
@ComponentScan(basePackages = "com.zalneno.platform.security")
public class SecurityConfigurer extends WebSecurityConfigurerAdapter {
	@Autowired
	private CasProperties casProperties;
	@Autowired
	private UserDetailsService userDetailsService;
	@Autowired
	private AuthenticationProvider casAuthenticationProvider;
	@Autowired
	private FilterInvocationSecurityMetadataSource securityMetadataManager;
	@Autowired
	private UnanimousBased accessDecisionManager;
	@Autowired
	private AuthenticationEntryPoint authenticationEntryPoint;
	@Autowired
	private RestAuthenticationSuccessHandler authenticationSuccsessHandler;
	@Autowired
	private SimpleUrlAuthenticationFailureHandler authenticationFailureHandler;
	@Autowired
	private SecurityContextRepository securityContextRepository;
	@Autowired
	private SingleSignOutFilter casLogoutFilter;
	@Autowired
	private LogoutFilter requestCasLogoutFilter;
	@Autowired
	private ProxyGrantingTicketStorage proxyGrantingTicketStorage;
	@Autowired
	private SecureProperties secureProperties;

	/**
	 * 配置认证方式
	 */
	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// Both sources go into one ProviderManager, which tries each provider that supports the
		// incoming token until one authenticates it.
		auth.userDetailsService(userDetailsService);
		auth.authenticationProvider(casAuthenticationProvider);
	}

	/**
	 * 注册cas登录的管理
	 */
	@Override
	protected AuthenticationManager authenticationManager() throws Exception {
		return super.authenticationManager();
	}

	/**
	 * 忽略无需认证的Url
	 */
	@Override
	public void configure(WebSecurity web) throws Exception {
		web.ignoring().antMatchers(casProperties.getIgnoreAuthUrls().split(","));
	}

	/**
	 * 配置Url配置规则<br>
	 * anyRequest() 任何请求<br>
	 * authenticated() 认证后才能访问<br>
	 * csrf() 禁用跨站请求保护<br>
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		http.csrf().disable();
		http.authorizeRequests().anyRequest().authenticated()
			.withObjectPostProcessor(new ObjectPostProcessor<FilterSecurityInterceptor>() {
				@Override
				public <O extends FilterSecurityInterceptor> O postProcess(O object) {
					// Replaces the default expression-based rules, so the
					// anyRequest().authenticated() rule above gives way to per-URL authorities
					// from the custom source and voters.
					object.setSecurityMetadataSource(securityMetadataManager);
					try {
						object.setAuthenticationManager(authenticationManager());
					} catch (Exception e) {
						e.printStackTrace();
					}
					object.setAccessDecisionManager(accessDecisionManager);
					// When true, a URL for which the metadata source returns no attributes is
					// refused with an exception instead of being let through.
					object.setRejectPublicInvocations(casProperties.isRejectPublicInvocations());
					return object;
				}
			});
		// Added at the standard context filter's position and reads and writes contexts through
		// the session-backed repository bean.
		CustomSecurityContextPersistenceFilter securityContextPersistenceFilter = new CustomSecurityContextPersistenceFilter(securityContextRepository);
		http.addFilterAt(securityContextPersistenceFilter, SecurityContextPersistenceFilter.class);
		
		// Unauthenticated requests that are denied access are sent to the CAS entry point.
		http.exceptionHandling().authenticationEntryPoint(authenticationEntryPoint);
		
		// Gets the same "/proxyCallback" path and ticket storage as the proxy ticket validator, so
		// both ends of the proxy callback share one store.
		http.addFilterAt(new CustomCasAuthenticationFilter(authenticationManager(), casProperties.getFilterProcessesUrl(),
						authenticationSuccsessHandler,authenticationFailureHandler, "/proxyCallback",proxyGrantingTicketStorage),CasAuthenticationFilter.class)
				.addFilterAfter(new ExceptionHandlerFilter(), ExceptionTranslationFilter.class);
		
		//跨域的处理
		if(secureProperties.getOpenSameorigin()){
			http.headers().frameOptions().sameOrigin();
		}
		else{
			http.headers().frameOptions().disable();
		}
		// On login the session id changes and existing attributes are copied to the new session.
		http.sessionManagement().sessionFixation().migrateSession();
		http.logout().logoutSuccessUrl(casProperties.getTargetUrl());
		// Runs ahead of the CAS ticket filter, so it sees each request before ticket processing.
		http.addFilterBefore(casLogoutFilter, CasAuthenticationFilter.class);
		// Sits before the LogoutFilter from http.logout(), so requests to logoutFilterProcessesUrl
		// are handled here and redirected to the CAS logout URL.
		http.addFilterBefore(requestCasLogoutFilter, LogoutFilter.class);
	}

}
