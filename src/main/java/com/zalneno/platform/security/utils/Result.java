package com.zalneno.platform.security.utils;

import com.alibaba.fastjson.JSON;

/**
 * UPMS 响应结果
 */
public class Result {
	public enum Status { OK, ERROR }

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 解析UPMS返回的JSON字符串
	 */
	public static Result parseJsonResult(String json) {
		return JSON.parseObject(json, Result.class);
	}
}
