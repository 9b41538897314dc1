/*
 * Turns an XML response string into an OAuthInfo by walking it with a namespace-aware pull parser
 * that acts only on start tags. A response tag creates the result object, and later tags fill in
 * its status, error details, access token, expiry and uuid. Empty input returns null without
 * parsing. A malformed document prints its stack trace, and the method returns whatever was built
 * up to that point.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OAuthParser extends ParserCommons {

	public static OAuthInfo parserOAuthInfo(String data) throws IOException {

		OAuthInfo oAuthInfo = null;
		// TextUtils.isEmpty is true for both null and "", so either one returns null.
		if (TextUtils.isEmpty(data)) {
			return oAuthInfo;

		} else {

			ErrorInfo errorinfo = null;
			XmlPullParser parser;
			int eventType;
			String tagName;

			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				parser.setInput(new StringReader(data));
				eventType = parser.getEventType();

				// Each pass advances with parser.next(). Text and end-tag events fall through the
				// switch unchanged.
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						// Tag names are compared ignoring case, so <Response> also matches.
						if (tagName.equalsIgnoreCase(responseTag)) {
							oAuthInfo = new OAuthInfo();
						} else if (tagName.equalsIgnoreCase(resultcodeTag)) {

							// nextText reads the element's text and leaves the parser on its end
							// tag, which the following next() then moves past.
							String resultCode = parser.nextText();

							// With an empty result code, the break leaves status unset and skips
							// creating error info. The loop then continues with next().
							if (SDKUtil.isEmpty(resultCode)) {
								break;
							}

							oAuthInfo.setStatus(resultCode);

							// any result code other than "0" carries error details
							if (!"0".equals(oAuthInfo.getStatus())) {
								// The errorcode and errordesc branches below write into this
								// object.
								errorinfo = new ErrorInfo();
								oAuthInfo.setErrorInfo(errorinfo);
							}

						} else if (tagName.equalsIgnoreCase(errorcodeTag)) {

							errorinfo.setErrorCode(getString(parser.nextText()));

						} else if (tagName.equalsIgnoreCase(errordescTag)) {
							errorinfo.setErrorName(getString(parser.nextText()));

						} else if (tagName.equalsIgnoreCase("access_token")) {

							oAuthInfo.setAccessToken(getString(parser.nextText()));

						} else if (tagName.equalsIgnoreCase("expires_in")) {

							String expires_in = getString(parser.nextText());
							
							// An empty value is skipped so that getInt never receives "". For
							// example, " 3600 " is trimmed to "3600" and stored as 3600.
							if (SDKUtil.isEmpty(expires_in)) {
								break;
							}
							oAuthInfo.setExpiresTime(getInt(expires_in));

						} else if (tagName.equalsIgnoreCase("uuid")) {
							oAuthInfo.setUuid(getString(parser.nextText()));
						}

						break;
					}
					eventType = parser.next();
				}

			} catch (XmlPullParserException e) {

				// Only XmlPullParserException is caught here. An IOException from next or nextText
				// leaves the method, as its signature declares.
				e.printStackTrace();

			}
		}

		return oAuthInfo;
	}
}
