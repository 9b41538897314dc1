/*
 * Turns an account-server reply string into a ReplyInfo, SignonReplyInfo or AppCodeReply by one
 * pull-parser pass in parse. The three public methods differ only in the empty object they hand
 * in, and the instanceof checks inside parse decide which extra tags that object takes. Tag names
 * are matched case-insensitively and their place in the tree is ignored, so a resultcode anywhere
 * in the document counts. responseTag, resultcodeTag, errorcodeTag and errordescTag come from
 * ParserCommons, as do getString, getInt and getLong.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of the account service's XML replies:
 * response / resultcode, errorcode, errordesc, code, token, token_create_time, token_expire_time.
 */
public class AccountParser extends ParserCommons {

	public static ReplyInfo parseReplyInfo(String data) throws IOException {
		return parse(data, new ReplyInfo());
	}

	public static SignonReplyInfo parseSignonReply(String data) throws IOException {
		return parse(data, new SignonReplyInfo());
	}

	public static AppCodeReply parseAppCodeReply(String data) throws IOException {
		return parse(data, new AppCodeReply());
	}

	/**
	 * Fills the reply from the data; null for empty data or when no response element appears. A
	 * non-zero resultcode attaches an ErrorInfo, which the errorcode and errordesc after it fill.
	 */
	private static <T extends ReplyInfo> T parse(String data, T reply) throws IOException {
		// Null or "" returns null at once, so a failed HttpHandler call, which returns null,
		// surfaces here as a null reply.
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		boolean found = false;
		// One ErrorInfo serves the whole pass; because the reply keeps a reference to it,
		// errorcode and errordesc fill it whether they come before or after resultcode.
		ErrorInfo errorInfo = new ErrorInfo();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(data));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
					eventType = parser.next()) {
				if (eventType != XmlPullParser.START_TAG) {
					continue;
				}
				String tagName = parser.getName();
				if (tagName.equalsIgnoreCase(responseTag)) {
					found = true;
				} else if (tagName.equalsIgnoreCase(resultcodeTag)) {
					// nextText moves past the element's end tag, so the loop's next() goes on with
					// what follows it.
					String text = getString(parser.nextText());
					if (!SDKUtil.isEmpty(text)) {
						// Example: a resultcode of 3 sets reply to 3 and attaches errorInfo; 0
						// leaves error as it was. An empty resultcode leaves reply untouched.
						reply.setReply(getInt(text));
						if (reply.getReply() != 0) {
							reply.setError(errorInfo);
						}
					}
				} else if (tagName.equalsIgnoreCase(errorcodeTag)) {
					errorInfo.setErrorCode(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase(errordescTag)) {
					errorInfo.setErrorName(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("code") && reply instanceof AppCodeReply) {
					((AppCodeReply) reply).setCode(getString(parser.nextText()));
				} else if (reply instanceof SignonReplyInfo) {
					// Every other tag reaches here. For a SignonReplyInfo only the three token
					// tags are taken, and a code tag lands here too because the code branch needs
					// an AppCodeReply.
					SignonReplyInfo signon = (SignonReplyInfo) reply;
					if (tagName.equalsIgnoreCase("token")) {
						signon.setToken(getString(parser.nextText()));
					} else if (tagName.equalsIgnoreCase("token_create_time")) {
						// The times are read as text and then converted with getLong.
						signon.setTokenCreateTime(getLong(getString(parser.nextText())));
					} else if (tagName.equalsIgnoreCase("token_expire_time")) {
						signon.setTokenExpireTime(getLong(getString(parser.nextText())));
					}
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML ends the pass without rethrowing. What was read so far is kept, so a
			// reply whose response tag came before the fault is returned partly filled; an
			// IOException still reaches the caller.
			e.printStackTrace();
		}
		// Without a response element the object is dropped, even if other tags filled it.
		return found ? reply : null;
	}
}
