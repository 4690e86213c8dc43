package com.selnorio.plugin.utils;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class GameRedirectHandler implements RedirectHandler {

	private URI uri = null;
	
	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		return uri;
	}
	
	public URI getURI(){
		return uri;
	}

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		boolean ret = false;
		String url = "";
		Header headers[] = response.getAllHeaders();
		for (Header header : headers) {
			if ("Location".equalsIgnoreCase(header.getName())) {
				url = header.getValue();
				break;
			}
		}
		GameLog.log_d("isRedirectRequested Location : " + url);
		if (!TextUtils.isEmpty(url)) {
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			ret = true;
		}

		return ret;
	}

}
