/*
 * Chooses where to redirect after login. A GOURL parameter pointing to this application or a known
 * host wins. Next is the saved request when redirectCurrentUrl is on, then the default target when
 * alwaysUseDefaultTargetUrl is set. Otherwise no redirect is sent. Authentication attributes are
 * cleared from the session in every case.
 */
package com.zalneno.platform.security.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/***
 * 一般前后端不在同一个客户端上，故认证成功应该主要用于前端测试地方，可以直接在请求中增加&GOURL=？？？来解决跳转问题。
 */
public class RestAuthenticationSuccessHandler extends
        SimpleUrlAuthenticationSuccessHandler{

    private RequestCache requestCache = new HttpSessionRequestCache();
    /**
     * False by default, so the saved request is used only when setRedirectCurrentUrl(true) has
     * been called.
     */
    private boolean redirectCurrentUrl = false;
    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();


    public RestAuthenticationSuccessHandler() {
        super();
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response, Authentication authentication) throws IOException,
            ServletException {
        SavedRequest savedRequest = requestCache.getRequest(request, response);

        if (savedRequest == null) {
            clearAuthenticationAttributes(request);
        }
        String goUrl=request.getParameter("GOURL");
        // GOURL is checked first and overrides both the saved request and the default target.
        if(StringUtils.hasText(goUrl) && isOwnUrl(request, goUrl)){
            redirectStrategy.sendRedirect(request, response, goUrl);
        } else if (redirectCurrentUrl && savedRequest != null) {
            String targetUrlParam = savedRequest.getRedirectUrl();
            redirectStrategy.sendRedirect(request, response, targetUrlParam);

        } else if (isAlwaysUseDefaultTargetUrl()) {
            requestCache.removeRequest(request, response);
            // Drops the saved request so it cannot redirect later, then redirects through
            // determineTargetUrl below.
            super.handle(request, response, authentication);
        }

        clearAuthenticationAttributes(request);
    }



    public RequestCache getRequestCache() {
        return requestCache;
    }

    public void setRequestCache(RequestCache requestCache) {
        this.requestCache = requestCache;
    }

    public void setRedirectCurrentUrl(boolean redirectCurrentUrl) {
        this.redirectCurrentUrl = redirectCurrentUrl;
    }





    /**
     * GOURL只跳转到本应用的路径，或与本次请求、默认目标地址同一主机的地址
     */
    private boolean isOwnUrl(HttpServletRequest request, String url) {
        String host;
        try {
            host = UriComponentsBuilder.fromUriString(url).build().getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        // With no host, only single-slash relative paths pass: "/home" is accepted, while
        // "/\\host" and "javascript:x" are refused.
        if (host == null) {
            return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
        }
        // Compares case-insensitively with this request's server name or the default target's
        // host; a relative default target has no host and never matches.
        return host.equalsIgnoreCase(request.getServerName())
                || host.equalsIgnoreCase(UriComponentsBuilder.fromUriString(getDefaultTargetUrl()).build().getHost());
    }

    @Override
    protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
        String targetUrl = super.determineTargetUrl(request, response);
        UriComponents uriComponents=UriComponentsBuilder.fromHttpUrl(targetUrl).build(true);
        if(uriComponents.getPath()==null && !targetUrl.endsWith("/")){
            targetUrl=targetUrl+"/";
        }
        return targetUrl;
    }
}
