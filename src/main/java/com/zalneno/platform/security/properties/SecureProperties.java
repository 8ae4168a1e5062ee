/*
 * Binds the settings under the dc.sc prefix into a Spring bean. The three endpoint getters prepend
 * upmsUrl to their relative paths, so the setters take paths while the getters return full
 * addresses. The remaining fields are plain values for the connection timeout, the retries when
 * custom metadata fails to load, and the X-Frame-Options switch.
 */
package com.zalneno.platform.security.properties;

import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "dc.sc")
public class SecureProperties {
	@NotNull
	private String upmsUrl;
	@NotNull
	private String pCode;
	@NotNull
	private String apiKey = "YOUR_API_KEY";
	/**
	 * These paths are joined to upmsUrl by plain concatenation, so exactly one of the two should
	 * carry the slash between them.
	 */
	private String allApplicationUrl = "/api/allApplication.json";
	private String userInfoUrl = "/api/userInfo.json";
	private String authApplicationUrl = "/api/authApplication.json";
	private int httpConnectionTimeout = 60;
	/**
	 * 自定义元数据加载失败时，重试前等待的秒数
	 */
	private int customMetadataFailedWaitSeconds = 10;
	/**
	 * 自定义元数据加载失败时，最大的失败次数
	 */
	private int customMetadataMaxFailedCount = 30;	
	/**
	 * 是否开启X-Frame-Options头
	 */
	private Boolean openSameorigin = true;
	public String getpCode() {
		return pCode;
	}
	public void setpCode(String pCode) {
		this.pCode = pCode;
	}
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public String getAllApplicationUrl() {
		// Example: with upmsUrl U and the default path this returns U/api/allApplication.json.
		return getUpmsUrl()+allApplicationUrl;
	}
	public void setAllApplicationUrl(String allApplicationUrl) {
		this.allApplicationUrl = allApplicationUrl;
	}
	public String getUserInfoUrl() {
		return getUpmsUrl()+userInfoUrl;
	}
	public void setUserInfoUrl(String userInfoUrl) {
		this.userInfoUrl = userInfoUrl;
	}
	public String getAuthApplicationUrl() {
		return getUpmsUrl()+authApplicationUrl;
	}
	public void setAuthApplicationUrl(String authApplicationUrl) {
		this.authApplicationUrl = authApplicationUrl;
	}
	public int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}
	public void setHttpConnectionTimeout(int httpConnectionTimeout) {
		this.httpConnectionTimeout = httpConnectionTimeout;
	}
	public String getUpmsUrl() {
		return upmsUrl;
	}
	public void setUpmsUrl(String upmsUrl) {
		this.upmsUrl = upmsUrl;
	}
	public int getCustomMetadataFailedWaitSeconds() {
		return customMetadataFailedWaitSeconds;
	}
	public void setCustomMetadataFailedWaitSeconds(int customMetadataFailedWaitSeconds) {
		this.customMetadataFailedWaitSeconds = customMetadataFailedWaitSeconds;
	}
	public int getCustomMetadataMaxFailedCount() {
		return customMetadataMaxFailedCount;
	}
	public void setCustomMetadataMaxFailedCount(int customMetadataMaxFailedCount) {
		this.customMetadataMaxFailedCount = customMetadataMaxFailedCount;
	}
	/**
	 * The field is a boxed Boolean, so a null set here is returned as null rather than false.
	 */
	public Boolean getOpenSameorigin() {
		return openSameorigin;
	}
	public void setOpenSameorigin(Boolean openSameorigin) {
		this.openSameorigin = openSameorigin;
	}
}
