package com.zalneno.platform.security.auth;

import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.context.SecurityContextRepository;

/***
 * 使用指定 SecurityContextRepository 保存安全上下文的过滤器
 */
public class CustomSecurityContextPersistenceFilter extends SecurityContextPersistenceFilter {

    public CustomSecurityContextPersistenceFilter(SecurityContextRepository repository) {
        super(repository);
    }
}
