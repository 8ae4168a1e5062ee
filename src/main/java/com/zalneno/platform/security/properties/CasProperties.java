/*
 * Binds the settings under the dc.cas prefix into a Spring bean, and turns several of them into
 * ready URLs in its getters. Relative paths such as loginSuccessBackUrl are joined to localAppUrl,
 * and an empty loginUrl or logoutUrl falls back to an address built from casServerUrl. The ignore
 * list is the default patterns plus an optional extension. localAppUrl loses one trailing slash
 * when set, so joining it to a path that begins with a slash gives a single slash.
 */
package com.zalneno.platform.security.properties;

import javax.validation.constraints.NotNull;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConfigurationProperties(prefix = "dc.cas")
public class CasProperties {
	//本地应用地址
	@NotNull
	private String localAppUrl;
	
	//CAS服务地址
	@NotNull
	private String casServerUrl;
	
	//登录成功后的返回地址
	private String loginSuccessBackUrl = "/login/cas";

	//登录地址
	private String loginUrl;
	
	// CasAuthenticationProvider 使用的 key
	private String providerKey = "key4CasAuthenticationProvider";

	//config配置放行的ignore链接
	private String ignoreAuthUrls = "/css/**,/js/**,/layer/**,/img/**,"
									+ "/,/favicon.ico,/images/**,/lib/**,"
									+ "/defaultIndex.do";
	
	/**
	 * Extra comma-separated patterns that getIgnoreAuthUrls appends to ignoreAuthUrls, so setting
	 * this adds to the defaults instead of replacing them.
	 */
	private String ignoreAuthUrlsExtend;

	//默认配置属性 缺少属性 用户未认证状态
	private boolean rejectPublicInvocations = true;

	//用户认证提示页面类型
	private boolean authPomptType = true;

	//cas拦截地址
	private String filterProcessesUrl = "/login/cas";

	//登录成功后跳转地址
	private boolean alwaysTarget = true;
	/**
	 * When empty, getTargetUrl falls back to localAppUrl.
	 */
	private String targetUrl;
	private boolean redirectCurrentUrl = false;

	//Logout filter 配置
	private String logoutFilterProcessesUrl = "/logout";
	/**
	 * When empty, getLogoutUrl derives the address from casServerUrl.
	 */
	private String logoutUrl;

	//是否集群环境 true:需要cas server认证退出 false:默认认证端退出
	private boolean cluterLogoutPower;
	
	//应用名称
	private String appName;
	private String apiKey;
	
	//cas相关默认配置
	private String proxyReceptorUrl = "/proxyCallback";
	private boolean useProxyTicket = false;
	private ProxyGrantingTicketStorage proxyGrantingTicketStorage = new ProxyGrantingTicketStorageImpl();

	/**
	 * 网关调试页面
	 */
	private String gatewayNotesUrl;		
	
	public String getLoginSuccessBackUrl() {
		// Relies on localAppUrl having no trailing slash; with localAppUrl X and the default path
		// this gives X/login/cas.
		return getLocalAppUrl()+loginSuccessBackUrl;
	}

	public void setLoginSuccessBackUrl(String loginSuccessBackUrl) {

		this.loginSuccessBackUrl = loginSuccessBackUrl;
	}

	public String getLoginUrl() {
		
		// StringUtils.isEmpty counts both null and the empty string as unset, so either one makes
		// the CAS server address the login address.
		return StringUtils.isEmpty(loginUrl)?casServerUrl:loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getProviderKey() {
		return providerKey;
	}

	public void setProviderKey(String providerKey) {
		this.providerKey = providerKey;
	}

	public String getIgnoreAuthUrls() {
		return ignoreAuthUrls + (StringUtils.isEmpty(ignoreAuthUrlsExtend)?"":","+ignoreAuthUrlsExtend);
	}

	public void setIgnoreAuthUrls(String ignoreAuthUrls) {
		this.ignoreAuthUrls = ignoreAuthUrls;
	}

	public boolean isRejectPublicInvocations() {
		return rejectPublicInvocations;
	}

	public void setRejectPublicInvocations(boolean rejectPublicInvocations) {
		this.rejectPublicInvocations = rejectPublicInvocations;
	}


	public boolean isAuthPomptType() {
		return authPomptType;
	}

	public void setAuthPomptType(boolean authPomptType) {
		this.authPomptType = authPomptType;
	}

	public String getFilterProcessesUrl() {
		return filterProcessesUrl;
	}

	public void setFilterProcessesUrl(String filterProcessesUrl) {
		this.filterProcessesUrl = filterProcessesUrl;
	}

	public boolean isAlwaysTarget() {
		return alwaysTarget;
	}

	public void setAlwaysTarget(boolean alwaysTarget) {
		this.alwaysTarget = alwaysTarget;
	}

	public String getTargetUrl() {
		// Stores the resolved value back into the field, so once it is non-empty, later changes to
		// localAppUrl no longer affect the result.
		targetUrl = StringUtils.isEmpty(targetUrl)?getLocalAppUrl():targetUrl;
		// Adds one slash when it is missing, so X becomes X/; a value that is still null or empty
		// after the fallback is returned as it is.
		if(!StringUtils.isEmpty(targetUrl)&&!targetUrl.endsWith("/")){
			targetUrl = targetUrl.concat("/");
		}
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public boolean isRedirectCurrentUrl() {
		return redirectCurrentUrl;
	}

	public void setRedirectCurrentUrl(boolean redirectCurrentUrl) {
		this.redirectCurrentUrl = redirectCurrentUrl;
	}

	public String getLogoutUrl() {
		
		// With casServerUrl C and the default logout path this yields C/logout.
		return StringUtils.isEmpty(logoutUrl)?getCasServerUrl()+getLogoutFilterProcessesUrl():logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getLogoutFilterProcessesUrl() {
		return logoutFilterProcessesUrl;
	}

	public void setLogoutFilterProcessesUrl(String logoutFilterProcessesUrl) {
		this.logoutFilterProcessesUrl = logoutFilterProcessesUrl;
	}

	public String getGatewayNotesUrl() {
		return gatewayNotesUrl;
	}

	public void setGatewayNotesUrl(String gatewayNotesUrl) {
		this.gatewayNotesUrl = gatewayNotesUrl;
	}
		
	/**
	 * Returns the same flag as isCluterLogoutPower.
	 */
	public boolean getCluterLogoutPower() {
		return cluterLogoutPower;
	}

	public void setCluterLogoutPower(boolean cluterLogoutPower) {
		this.cluterLogoutPower = cluterLogoutPower;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public void setIgnoreAuthUrlsExtend(String ignoreAuthUrlsExtend) {
		this.ignoreAuthUrlsExtend = ignoreAuthUrlsExtend;
	}
	
	public String getIgnoreAuthUrlsExtend() {
		return ignoreAuthUrlsExtend;
	}

	public String getLocalAppUrl() {
		return localAppUrl;
	}

	public void setLocalAppUrl(String localAppUrl) {
		// Removes only one trailing slash, so X// is stored as X/; a null argument throws
		// NullPointerException at endsWith.
		if(localAppUrl.endsWith("/")) {
			localAppUrl = localAppUrl.substring(0, localAppUrl.length()-1);
		}
		this.localAppUrl = localAppUrl;
	}

	public String getCasServerUrl() {
		return casServerUrl;
	}

	public void setCasServerUrl(String casServerUrl) {
		this.casServerUrl = casServerUrl;
	}

	public boolean isCluterLogoutPower() {
		return cluterLogoutPower;
	}

	public boolean isUseProxyTicket() {
		return useProxyTicket;
	}

	public void setUseProxyTicket(boolean useProxyTicket) {
		this.useProxyTicket = useProxyTicket;
	}
	
}
