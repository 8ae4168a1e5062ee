package com.zalneno.platform.security.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP 请求发送工具
 */
public class HttpSender {

	private static final Logger logger = LoggerFactory.getLogger(HttpSender.class);

	/**
	 * 以表单方式 POST 请求
	 * @param timeout 连接与读取的超时毫秒数
	 * @return 响应；请求失败时响应体为null
	 */
	public static SimpleHttpResponse postResponse(String url, int timeout, List<NameValuePair> params, Map<String, String> headers, String charset) {
		SimpleHttpResponse simpleResponse = new SimpleHttpResponse();
		HttpPost post = new HttpPost(url);
		post.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				post.addHeader(header.getKey(), header.getValue());
			}
		}
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			post.setEntity(new UrlEncodedFormEntity(params, charset));
			try (CloseableHttpResponse response = client.execute(post)) {
				simpleResponse.setHttpStatusCode(response.getStatusLine().getStatusCode());
				simpleResponse.setHttpResponseEntity(EntityUtils.toString(response.getEntity(), charset));
			}
		} catch (IOException e) {
			logger.error("post to " + url + " failed", e);
		}
		return simpleResponse;
	}
}
