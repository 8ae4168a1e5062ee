package com.zalneno.platform.example;

import com.zalneno.platform.security.auth.CustomUser;
import com.zalneno.platform.security.config.SecurityConfigurer;
import com.zalneno.platform.security.user.IUserInfoAppender;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：引入 SecurityConfigurer，返回登录用户的名称和扩展信息
 */
@SpringBootApplication
@Import(SecurityConfigurer.class)
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public IUserInfoAppender userInfoAppender() {
		return () -> Collections.<String, Object>singletonMap("host", "example");
	}

	@GetMapping({"/hello.json", "/admin.json"})
	public Map<String, Object> user(@AuthenticationPrincipal CustomUser user) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", user.getUsername());
		map.put("extendInfo", user.getExtendInfo());
		return map;
	}
}
