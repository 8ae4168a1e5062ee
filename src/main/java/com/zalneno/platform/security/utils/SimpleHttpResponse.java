/*
 * Holds the status code and body text of one HTTP response as a mutable pair; the code stays 0 and
 * the body null until the setters run.
 */
package com.zalneno.platform.security.utils;

public class SimpleHttpResponse {
	/**
	 * 状态代码
	 */
    private int httpStatusCode;
    
    /**
     * 响应体
     */
    private String httpResponseEntity;

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public String getHttpResponseEntity() {
		return httpResponseEntity;
	}

	public void setHttpResponseEntity(String httpResponseEntity) {
		this.httpResponseEntity = httpResponseEntity;
	}
    

}
