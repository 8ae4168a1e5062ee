/*
 * Builds a CustomUser from two POST calls to remote endpoints. The first sends the account and
 * apiKey and reads the password and profile fields into an extension map. The second reads an
 * array of authority strings, which become granted authorities. An optional appender then adds its
 * own entries to the map. Parse errors in either call are printed and swallowed, so a user may
 * still be returned with a null password or no authorities.
 */
package com.zalneno.platform.security.auth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalneno.platform.security.constants.SecurityConstants;
import com.zalneno.platform.security.properties.SecureProperties;
import com.zalneno.platform.security.user.IUserInfoAppender;
import com.zalneno.platform.security.utils.HttpSender;
import com.zalneno.platform.security.utils.SimpleHttpResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.DigestUtils;

/***
 * 用户认证信息
 */
public class CustomUserDetailService implements UserDetailsService {

    /**
     * Logs under CustomMetadataSource's category, so this class's output appears there.
     */
    private static final Logger logger = LoggerFactory.getLogger(CustomMetadataSource.class);

    private SecureProperties secureProperties;

    private IUserInfoAppender userInfoAppender;





    @Override
    public UserDetails loadUserByUsername(final String account) throws UsernameNotFoundException {
        // Rejects a null account before any remote call.
        if(account==null){
            throw new UsernameNotFoundException(account);
        }

        String password=null;
        boolean enabled=true;

        Map<String,Object> extendInfo= Maps.newHashMap();

        List<NameValuePair> params= Lists.newArrayList();
        params.add(new BasicNameValuePair("account",account));
        params.add(new BasicNameValuePair("apiKey",secureProperties.getApiKey()));


        SimpleHttpResponse httpResponse=HttpSender.postResponse(secureProperties.getUserInfoUrl(), secureProperties.getHttpConnectionTimeout()*1000, params, null, "utf-8");
        String responseBody=httpResponse.getHttpResponseEntity();
        // 响应中含有密码，不记录响应内容
        logger.debug("user info response received for account {}", account);
        // An empty body is the only case here that reports the user as not found.
        if(responseBody==null || responseBody.trim().length()<=0){
            throw new UsernameNotFoundException(account);
        }

        try{

            JSONObject responseMsg = (JSONObject)JSONObject.parse(responseBody);
            Integer code = responseMsg.getInteger("code");

            JSONObject result = responseMsg.getJSONObject("result");



            // On a non-success code none of the fields are read, so the password stays null.
            if(SecurityConstants.RESPONSE_CODE_OK==code){

                // String.valueOf turns a missing password into the text "null" rather than a null
                // reference.
                password=String.valueOf(result.get("password"));

                extendInfo.put("id",result.get("id"));
                extendInfo.put("account",result.get("account"));
                extendInfo.put("desc",result.get("desc"));
                extendInfo.put("dReg",result.get("dReg"));
                extendInfo.put("name",result.get("name"));
                // Role ids are joined with commas, for example ["r1","r2"] becomes "r1,r2"; a
                // missing or empty list is stored as null.
                List<String> roleIdList=(List<String>)result.get("roleList");
                if(roleIdList==null || roleIdList.size()==0){
                    extendInfo.put("roleList",null);
                }else{
                    extendInfo.put("roleList",Joiner.on(",").join(roleIdList));
                }

                extendInfo.put("mobilePhone",result.get("mobilePhone"));
                extendInfo.put("email",result.get("email"));
                extendInfo.put("qqNumber",result.get("qqNumber"));
                extendInfo.put("wechatNumber",result.get("wechatNumber"));
                extendInfo.put("ext1",result.get("ext1"));
                extendInfo.put("ext2",result.get("ext2"));
                extendInfo.put("ext3",result.get("ext3"));
                extendInfo.put("ext4",result.get("ext4"));
                extendInfo.put("ext5",result.get("ext5"));

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        boolean accountNonExpired=true;
        boolean credentialsNonExpired=true;
        boolean accountNonLocked=true;


        Set<GrantedAuthority> authorities  = new HashSet<GrantedAuthority>();

        // The parameter list is reused, so the second call sends account, apiKey, pCode and then
        // apiKey a second time.
        params.add(new BasicNameValuePair("pCode",secureProperties.getpCode()));
        params.add(new BasicNameValuePair("apiKey",secureProperties.getApiKey()));


        httpResponse=HttpSender.postResponse(secureProperties.getAuthApplicationUrl(), secureProperties.getHttpConnectionTimeout()*1000, params, null, "utf-8");
        responseBody=httpResponse.getHttpResponseEntity();
        if(responseBody!=null && responseBody.trim().length()>0){

            try{

                JSONObject responseMsg = (JSONObject)JSONObject.parse(responseBody);
                Integer code = responseMsg.getInteger("code");
                JSONArray result = responseMsg.getJSONArray("result");
                if(SecurityConstants.RESPONSE_CODE_OK==code){
                    for (Object o : result) {
                        // Each entry is wrapped as-is; these strings must equal the URL attributes
                        // for CustomUrlVoter to grant access.
                        authorities.add(new SimpleGrantedAuthority(String.valueOf(o)));
                    }

                }

            }catch(Exception e){
                e.printStackTrace();
            }



        }

        // Appender entries are added last, so they overwrite profile fields with the same key.
        if(userInfoAppender!=null){
            extendInfo.putAll(userInfoAppender.append());
        }

        CustomUser customUser=new CustomUser(account, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        customUser.setExtendInfo(extendInfo);
        return customUser;
    }

    private String saltSecurityConfig(String url){

        // MD5 hex of the URL with the pCode in braces, for example the digest of "/a.do{P1}" when
        // pCode is P1.
        return DigestUtils.md5DigestAsHex((url+"{"+secureProperties.getpCode()+"}").getBytes());

    }


    public void setSecureProperties(SecureProperties secureProperties) {
        this.secureProperties = secureProperties;
    }

    public void setUserInfoAppender(IUserInfoAppender userInfoAppender) {
        this.userInfoAppender = userInfoAppender;
    }
}
