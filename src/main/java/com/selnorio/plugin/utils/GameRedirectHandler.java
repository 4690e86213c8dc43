/*
 * Redirect policy for the Apache HttpClient that downloads the plugin; it also remembers where the
 * last redirect pointed. The client calls isRedirectRequested for each response, and when that
 * returns true, getLocationURI returns the URI the call computed and stored, so the two calls must
 * come in that order. getURI exposes the same value after the request so the caller can report the
 * redirect host. The field is never cleared, so it keeps the last redirect seen.
 */
package com.selnorio.plugin.utils;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.protocol.ExecutionContext;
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
		// Only 301, 302, 303 and 307 responses that have a non-empty Location header are followed;
		// the first Location header found is used.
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
		int status = response.getStatusLine().getStatusCode();
		if (!TextUtils.isEmpty(url) && (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT)) {
			try {
				uri = new URI(url);
				// A relative Location such as "/a.apk" is resolved against the target host and the
				// URI of the current request.
				if (!uri.isAbsolute()) {
					HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
					HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
					uri = URIUtils.resolve(URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), target), uri);
				}
				ret = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

}
