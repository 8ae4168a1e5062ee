package com.zalneno.platform.security.auth;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/***
 * CAS 票据认证过滤器，构造时完成全部配置
 */
public class CustomCasAuthenticationFilter extends CasAuthenticationFilter {

    public CustomCasAuthenticationFilter(AuthenticationManager authenticationManager, String filterProcessesUrl,
                                         AuthenticationSuccessHandler successHandler, AuthenticationFailureHandler failureHandler,
                                         String proxyReceptorUrl, ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
        setAuthenticationManager(authenticationManager);
        setFilterProcessesUrl(filterProcessesUrl);
        setAuthenticationSuccessHandler(successHandler);
        setAuthenticationFailureHandler(failureHandler);
        setProxyReceptorUrl(proxyReceptorUrl);
        setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
    }
}
