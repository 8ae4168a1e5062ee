package com.zalneno.platform.security.logout;

import com.zalneno.platform.security.utils.HttpSender;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * CAS 单点退出过滤器：记录带票据请求的会话，收到CAS的logoutRequest时结束该票据的会话；
 * 集群环境下把退出通知转发给网关，由网关通知应用的其他节点。
 */
public class SingleSignOutFilter implements Filter {

	private static final int GATEWAY_TIMEOUT_MILLIS = 10000;

	/**
	 * CAS客户端的过滤器，会话映射与SingleSignOutHttpSessionListener共用
	 */
	private final org.jasig.cas.client.session.SingleSignOutFilter casFilter = new org.jasig.cas.client.session.SingleSignOutFilter();

	private String apiKey;
	private String appName;
	private boolean cluterLogoutPower;
	private String gatewayNotesUrl;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (filterConfig.getInitParameter("apiKey") != null) {
			apiKey = filterConfig.getInitParameter("apiKey");
		}
		if (filterConfig.getInitParameter("appName") != null) {
			appName = filterConfig.getInitParameter("appName");
		}
		if (filterConfig.getInitParameter("cluterLogoutPower") != null) {
			cluterLogoutPower = Boolean.parseBoolean(filterConfig.getInitParameter("cluterLogoutPower"));
		}
		if (filterConfig.getInitParameter("gatewayNotesUrl") != null) {
			gatewayNotesUrl = filterConfig.getInitParameter("gatewayNotesUrl");
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String logoutRequest = request.getParameter("logoutRequest");
		if (cluterLogoutPower && StringUtils.isNotEmpty(gatewayNotesUrl)
				&& "POST".equals(request.getMethod()) && StringUtils.isNotBlank(logoutRequest)) {
			List<NameValuePair> params = Lists.newArrayList();
			params.add(new BasicNameValuePair("appName", appName));
			params.add(new BasicNameValuePair("apiKey", apiKey));
			params.add(new BasicNameValuePair("logoutRequest", logoutRequest));
			HttpSender.postResponse(gatewayNotesUrl, GATEWAY_TIMEOUT_MILLIS, params, null, "utf-8");
		}
		casFilter.doFilter(req, res, chain);
	}

	@Override
	public void destroy() {
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setCluterLogoutPower(boolean cluterLogoutPower) {
		this.cluterLogoutPower = cluterLogoutPower;
	}

	public void setGatewayNotesUrl(String gatewayNotesUrl) {
		this.gatewayNotesUrl = gatewayNotesUrl;
	}
}
