package com.zalneno.platform.security.auth;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.CommonUtils;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.web.CasAuthenticationEntryPoint;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/***
 * CAS 认证入口：authPomptType 为 true 时重定向到CAS登录页；
 * 为 false 时返回401及包含ssoUrl的JSON，由不在同一客户端的前端自行跳转。
 */
public class CustomCasAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final CasAuthenticationEntryPoint casAuthenticationEntryPoint = new CasAuthenticationEntryPoint();

    private boolean authPomptType = true;

    private String ssoUrl;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        if (authPomptType) {
            casAuthenticationEntryPoint.commence(request, response, authException);
            return;
        }
        ServiceProperties serviceProperties = casAuthenticationEntryPoint.getServiceProperties();
        Map<String, Object> map = Maps.newHashMap();
        map.put("status", "ERROR");
        map.put("message", "user not authenticated, sign in at ssoUrl");
        map.put("ssoUrl", CommonUtils.constructRedirectUrl(ssoUrl, serviceProperties.getServiceParameter(),
                serviceProperties.getService(), serviceProperties.isSendRenew(), false));
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(JSONObject.toJSONString(map));
    }

    public void setLoginUrl(String loginUrl) {
        casAuthenticationEntryPoint.setLoginUrl(loginUrl);
    }

    public void setServiceProperties(ServiceProperties serviceProperties) {
        casAuthenticationEntryPoint.setServiceProperties(serviceProperties);
    }

    public void setAuthPomptType(boolean authPomptType) {
        this.authPomptType = authPomptType;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }
}
