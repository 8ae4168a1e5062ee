package com.zalneno.platform.security.constants;

/**
 * 安全模块使用的常量
 */
public class SecurityConstants {
	/**
	 * UPMS 成功响应的代码
	 */
	public static final int RESPONSE_CODE_OK = 200;

	/**
	 * 请求的URL不存在或未在UPMS中配置
	 */
	public static final int URL_NOGEXIT_OR_NOT_CONFIG = 4004;
}
