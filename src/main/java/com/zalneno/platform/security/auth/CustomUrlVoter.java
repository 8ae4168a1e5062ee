/*
 * Decides access by matching the user's granted authorities against the request's config
 * attributes, which are URL strings from CustomMetadataSource. Anonymous principals are denied
 * outright. Only attributes ending in .do, .json or .html, in any case, are considered. The vote
 * is granted on the first exact match, denied when some considered attribute finds no match, and
 * an abstention when none are considered.
 */
package com.zalneno.platform.security.auth;

import com.zalneno.platform.security.properties.SecureProperties;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/****
 * 请求角色投票管理，此处实现就是检查用户拥有角色是否包含所请求的资源的访问权限角色，
 * 如果包含，即认为用户是具有访问该资源的访问权限的。
 */
public class CustomUrlVoter implements AccessDecisionVoter<Object>{

    Logger logger = Logger.getLogger(CustomUrlVoter.class);//非静态。

    SecureProperties secureProperties;

    private String ROLE_SUFFIX_DO = ".do";
    private String ROLE_SUFFIX_JSON = ".json";
    private String ROLE_SUFFIX_HTML = ".html";

    /***
     *
     * @param authentication 经过验证后生成的用户凭证
     * @param object 请求的URL资源
     * @param attributes 请求的URL在UPMS中的映射关系
     * @return 决议。 -1  禁止；0 弃权；1 通过
     */
    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {


        Object principal = authentication.getPrincipal();

        // "anonymousUser" is the default principal that Spring's anonymous authentication filter
        // sets.
        if (principal != null && "anonymousUser".equals(principal)) {
            //匿名用户直接拒绝访问。
            return AccessDecisionVoter.ACCESS_DENIED;
        }

        // The vote stays an abstention unless at least one attribute passes supports.
        int result=AccessDecisionVoter.ACCESS_ABSTAIN;

        Collection<? extends GrantedAuthority> authorities=authentication.getAuthorities();

        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                // Once a supported attribute is seen, a missing match means denial even if later
                // attributes are unsupported.
                result=AccessDecisionVoter.ACCESS_DENIED;
                // Attempt to find a matching granted authority
                for (GrantedAuthority authority : authorities) {
                    // Exact, case-sensitive string equality; "/a/List.do" does not match
                    // "/a/list.do".
                    if (attribute.getAttribute().equals(authority.getAuthority())) {
                        return AccessDecisionVoter.ACCESS_GRANTED;
                    }
                }
            }
        }
        if(result==AccessDecisionVoter.ACCESS_DENIED){
            // Denied attribute lists go to standard output, not to the logger.
            System.out.println(attributes.toString());
        }
        return result;
    }




    @Override
    public boolean supports(ConfigAttribute attribute) {
        // The suffix test lowercases first, so "/report/Export.JSON" is accepted; a null attribute
        // or any other ending is logged and rejected.
        if (attribute.getAttribute() != null && (attribute.getAttribute().toLowerCase().endsWith(ROLE_SUFFIX_DO)
                || attribute.getAttribute().toLowerCase().endsWith(ROLE_SUFFIX_JSON)
                || attribute.getAttribute().toLowerCase().endsWith(ROLE_SUFFIX_HTML))) {
            return true;
        } else {
            logger.error("请求url格式非法，必须以.json,.do,.html结尾！");
            return false;
        }
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    public SecureProperties getSecureProperties() { return secureProperties; }

    /***
     * 安全配置属性
     * @param secureProperties
     */
    public void setSecureProperties(SecureProperties secureProperties) { this.secureProperties = secureProperties; }
}
