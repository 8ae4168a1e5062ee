/*
 * Loads the set of protected URLs from a remote service and answers, for each request, which
 * config attributes guard its path. loadMetadataSourceAuthority posts pCode and apiKey to the
 * configured URL, retrying with a pause until the failure limit is reached. It then parses the
 * JSON "result" array and stores each URL in the static resourceMap, mapped to a single attribute
 * equal to the URL itself. getAttributes strips the query string from the request URL and looks it
 * up in that map. setSecureProperties must be called before loading, because the retry limit,
 * timeout and endpoint all come from it.
 */
package com.zalneno.platform.security.auth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalneno.platform.security.constants.SecurityConstants;
import com.zalneno.platform.security.properties.SecureProperties;
import com.zalneno.platform.security.utils.HttpSender;
import com.zalneno.platform.security.utils.Result;
import com.zalneno.platform.security.utils.SimpleHttpResponse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/***
 * 这个类用于保存从UPMS获取的资源元数据在UPMS的权限，并提供给投票器进行投票。
 */
public class CustomMetadataSource implements FilterInvocationSecurityMetadataSource {

    private static final Logger logger = LoggerFactory.getLogger(CustomMetadataSource.class);

    /**
     * Static, so it is shared by every instance; this class only adds or overwrites entries, so a
     * reload leaves URLs that the service no longer returns in place.
     */
    public static  Map<String,Collection<ConfigAttribute>> resourceMap=new ConcurrentHashMap<String, Collection<ConfigAttribute>>();

    public SecureProperties secureProperties;


    public void setSecureProperties(SecureProperties secureProperties) {
        this.secureProperties = secureProperties;
    }

    /***
     *
     * @param object 被请求资源的FilterInvocation
     * @return 该url在resourceMap中对应的权限，没有时为null
     * @throws IllegalArgumentException
     */
    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {


        //取出被用户请求的url，并去掉查询参数。
        String requestUrl=((FilterInvocation) object).getRequestUrl();
        // Matching is on the path only, for example "/user/list.do?page=2" is looked up as
        // "/user/list.do".
        if(requestUrl.indexOf("?")!=-1){
            requestUrl=requestUrl.substring(0,requestUrl.indexOf("?"));
        }

        // Returns null for a path that was never loaded; Spring's interceptor treats that as a
        // public invocation, which ExceptionHandlerFilter handles when rejectPublicInvocations is
        // true.
        return resourceMap.get(requestUrl);
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // With null the security interceptor cannot check the configured attributes at startup.
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    /***
     * 访问UPMS，拉取所有URL映射关系，并存储到数据结构resourceMap中。
     * */
    public void loadMetadataSourceAuthority() throws InterruptedException{

        // Starts the retry counter at zero; an unparsable or non-success body yields an empty
        // list, so nothing is stored.
        List<String> urls=getMetaResource(getAllApplicationUrl(0));

        for(String url:urls){
            // Each URL becomes its own attribute, so CustomUrlVoter grants only to users holding
            // an authority string identical to the URL.
            resourceMap.put(url, getURLAuthority(url));
        }

    }

    /***
     * 访问upms获取所有配置的URL地址
     *
     * @param  failedCount 已失败的次数
     * */

    private String getAllApplicationUrl(int failedCount) throws InterruptedException{

        // The count is checked before each attempt; with a limit of 3 and a 10-second wait, the
        // third failure leads here and the message reports 30 seconds. A limit of 0 throws without
        // making any request.
        if(failedCount>=secureProperties.getCustomMetadataMaxFailedCount()){
            String errorMsg=String.format("application attempt to get upms metadata failed after %d seconds",secureProperties.getCustomMetadataMaxFailedCount()*secureProperties.getCustomMetadataFailedWaitSeconds());
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }


        List<NameValuePair> params= Lists.newArrayList();
        params.add(new BasicNameValuePair("pCode",secureProperties.getpCode()));
        params.add(new BasicNameValuePair("apiKey",secureProperties.getApiKey()));

        // The connection timeout is configured in seconds and is converted to milliseconds here.
        SimpleHttpResponse httpResponse=HttpSender.postResponse(secureProperties.getAllApplicationUrl(), secureProperties.getHttpConnectionTimeout()*1000, params, null, "utf-8");
        if(!checkResponse(httpResponse)){
            failedCount++;
            logger.warn("get upms metadata failed, total failed count "+failedCount);
            // Waits, then recurses; recursion depth is bounded by the failure limit.
            TimeUnit.SECONDS.sleep(secureProperties.getCustomMetadataFailedWaitSeconds());
            return getAllApplicationUrl(failedCount);
        }
        return httpResponse.getHttpResponseEntity();

    }

    /**
     * A response counts as good only when it exists, has HTTP 200 and its body parses to status
     * OK.
     */
    private boolean checkResponse(SimpleHttpResponse httpResponse) {

        if(null==httpResponse){
            return false;
        }

        if(HttpStatus.SC_OK!=httpResponse.getHttpStatusCode()){
            return false;
        }

        String httpResponseEntity=httpResponse.getHttpResponseEntity();
        String applicationStatus=getApplicationStatus(httpResponseEntity);
        if(!Result.Status.OK.name().equals(applicationStatus)){
            return false;
        }
        return true;
    }

    /**
     * A body that cannot be parsed yields null, which fails the OK comparison and so counts as a
     * failed attempt.
     */
    private String getApplicationStatus(String httpResponseEntity) {
        try {
            return Result.parseJsonResult(httpResponseEntity).getStatus();
        }catch(Exception e){
            logger.warn("parse upms response error",e);
            return null;
        }
    }

    /*** 保存资源URL在UPMS上的控制权限信息
     */
    private List<ConfigAttribute> getURLAuthority(String url){

        List<ConfigAttribute> configAttributes=new ArrayList<ConfigAttribute>();
        configAttributes.add(new SecurityConfig(url));

        return configAttributes;
    }

    /***
     * 从JSON数据结果中，获取所有的URL
     * @param responseBody UPMS返回的JSON字符串
     * @return URL集合
     */
    private List<String> getMetaResource(String responseBody) {
        List<String> lists=Lists.newArrayList();
        // A null or blank body gives an empty list rather than an error.
        if(responseBody==null || responseBody.trim().length()==0){
            return lists;
        }

        try{

            JSONObject responseMsg = (JSONObject)JSONObject.parse(responseBody);
            Integer code = responseMsg.getInteger("code");
            JSONArray result = responseMsg.getJSONArray("result");
            // Only a success code adds URLs; a parse error is printed, and whatever was added
            // before it is kept.
            if(SecurityConstants.RESPONSE_CODE_OK==code){
                for (Object o : result) {
                    lists.add(String.valueOf(o));
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return lists;
    }
}
