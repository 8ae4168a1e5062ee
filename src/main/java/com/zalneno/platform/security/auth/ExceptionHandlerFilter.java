/*
 * Wraps the rest of the filter chain and turns one specific failure into a JSON error body. When
 * the security interceptor throws IllegalArgumentException because a URL has no attributes and
 * rejectPublicInvocations is true, it writes a map with status ERROR, a message and code
 * URL_NOGEXIT_OR_NOT_CONFIG. Every other exception is rethrown.
 */
package com.zalneno.platform.security.auth;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalneno.platform.security.constants.SecurityConstants;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandlerFilter implements Filter{

    Logger logger= LoggerFactory.getLogger(ExceptionHandlerFilter.class);

    /**
     * 序列化工具
     */
    private static final SerializeConfig cfg = new SerializeConfig();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletResponse response = (HttpServletResponse) res;

        try
        {
            chain.doFilter(req, res);
        }
        catch (RuntimeException e)
        {
            //处理URL没有找到对应的角色 或者URL不存在的请求.此处应该是一个配置异常.应该能监控出来的.
            if(!(e instanceof IllegalArgumentException)){
                throw e;
            }
            String message=e.getMessage();
            logger.debug(message);
            // Recognises the case by the text of Spring's exception message, so any other
            // IllegalArgumentException is rethrown.
            if(null!=message && message.contains("This indicates a configuration error because the rejectPublicInvocations property is set to 'true'")){
                Map<String,Object> map= Maps.newHashMap();
                map.put("status","ERROR");
                map.put("message","the url reqeusted not exist or not configed in UPMS");
                map.put("code", SecurityConstants.URL_NOGEXIT_OR_NOT_CONFIG);
                PrintWriter pw=response.getWriter();
                // WriteMapNullValue keeps keys whose values are null; the HTTP status is not
                // changed here.
                pw.print(JSONObject.toJSONString(map,cfg,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteNullListAsEmpty));
                pw.flush();
            }else{
                throw e;
            }

            // Reached only when the JSON body has been written; the stack trace is still printed.
            e.printStackTrace();
        }


    }

    @Override
    public void destroy() {

    }


}
