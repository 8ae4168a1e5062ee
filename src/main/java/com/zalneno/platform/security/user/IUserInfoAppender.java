package com.zalneno.platform.security.user;

import java.util.Map;

/**
 * 提供扩展，添加用户登录的自定义源数据信息
 */
public interface IUserInfoAppender {
	/**
	 * 扩展用户详细信息
	 */
	public Map<String,Object> append();
}
