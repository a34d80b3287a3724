/*
 * Stand-in for the app's modified com.loopj.android.http.RequestParams, which no registry serves.
 * It sits ahead of the served android-async-http 1.4.4 jar on the classpath and keeps the members
 * that the app and the served AsyncHttpClient call; the multipart body is built by the served
 * SimpleMultipartEntity. setNeedLogin(true) marks a request that must carry the signed-in session.
 */
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, StreamPart> streamParams = new LinkedHashMap<String, StreamPart>();
	private boolean needLogin;

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, Object value) {
		if (value != null) {
			put(key, value.toString());
		}
	}

	/**
	 * In this stub add replaces an earlier value under the same key, where android-async-http's
	 * add keeps every value given.
	 */
	public void add(String key, String value) {
		put(key, value);
	}

	/** A file part read from the stream, sent under the form field fieldName. */
	public void put(String key, InputStream stream, String fileName, String contentType, String fieldName) {
		if (key != null && stream != null) {
			streamParams.put(key, new StreamPart(stream, fileName, contentType, fieldName));
		}
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
		if (streamParams.isEmpty()) {
			return new UrlEncodedFormEntity(getParamsList(), "UTF-8");
		}
		SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			entity.addPart(e.getKey(), e.getValue());
		}
		for (StreamPart part : streamParams.values()) {
			entity.addPart(part.fieldName, part.fileName, part.stream, part.contentType);
		}
		return entity;
	}

	protected String getParamString() {
		return URLEncodedUtils.format(getParamsList(), "UTF-8");
	}

	private List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	private static class StreamPart {
		final InputStream stream;
		final String fileName;
		final String contentType;
		final String fieldName;

		StreamPart(InputStream stream, String fileName, String contentType, String fieldName) {
			this.stream = stream;
			this.fileName = fileName;
			this.contentType = contentType;
			this.fieldName = fieldName;
		}
	}
}
