/*
 * Turns a location string into a URL, trying a classpath: resource first, then an absolute URL,
 * then a file path.
 */
package com.skt.tid.auth.openid.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

	public static final String CLASSPATH_URL_PREFIX = "classpath:";

	/**
	 * "classpath:경로", URL, 파일 경로 중 하나를 URL 로 바꾼다.
	 */
	public static URL getURLByLocation(String location) {
		if (location == null) {
			throw new IllegalArgumentException("location is null");
		}
		if (location.startsWith(CLASSPATH_URL_PREFIX)) {
			String path = location.substring(CLASSPATH_URL_PREFIX.length());
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			URL url = Thread.currentThread().getContextClassLoader().getResource(path);
			if (url == null) {
				throw new IllegalArgumentException("class path resource not found : " + location);
			}
			return url;
		}
		try {
			return new URL(location);
		} catch (MalformedURLException e) {
			try {
				// A string with no known protocol, such as conf/keys.json, makes new URL throw, so
				// it is read as a file path instead.
				return new File(location).toURI().toURL();
			} catch (MalformedURLException fe) {
				throw new IllegalArgumentException("invalid location : " + location, fe);
			}
		}
	}
}
