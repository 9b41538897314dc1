/*
 * Turns a logging-server reply string into the BaseInfo subtype its public method hands in,
 * through one pull-parser pass in parse. All six calls share the status and error tags. Only when
 * the object is an AppStrategyInfoList does parse also read the strategy tags, and each strategy
 * element opens a new AppStrategyInfo that the following logId and logControl fill. Tags are
 * matched case-insensitively wherever they sit in the tree; the tag-name constants and getString
 * come from ParserCommons.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.AppStrategyInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.AppStrategyInfoList;
import com.zalmevik.hitv.hicloud.bean.pslog.HeartbeatInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.PsRegisterInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.ReportLogInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.StrategyInfo;
import com.zalmevik.hitv.hicloud.bean.storage.StatusInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of the logging server's XML replies: response / resultcode, errorcode, errordesc; the
 * strategy list adds logVersion, duration, fileSize, totalSwitch and one strategy element
 * (logId, logControl) per log.
 */
public class PsLogParser extends ParserCommons {

	public static PsRegisterInfo psRegister(String data) throws IOException {
		return parse(data, new PsRegisterInfo());
	}

	public static HeartbeatInfo reportHeartbeat(String data) throws IOException {
		return parse(data, new HeartbeatInfo());
	}

	public static StatusInfo reportBehavior(String data) throws IOException {
		return parse(data, new StatusInfo());
	}

	public static StrategyInfo getStrategy(String data) throws IOException {
		return parse(data, new StrategyInfo());
	}

	public static ReportLogInfo reportTerminal(String data) throws IOException {
		return parse(data, new ReportLogInfo());
	}

	public static AppStrategyInfoList getAppStrategy(String data) throws IOException {
		return parse(data, new AppStrategyInfoList());
	}

	/**
	 * Fills the info from the data; null for empty data or when no response element appears. A
	 * resultcode other than "0" attaches an ErrorInfo, which errorcode and errordesc fill.
	 */
	private static <T extends BaseInfo> T parse(String data, T info) throws IOException {
		// Null or "" returns null at once, so a failed HTTP call gives a null info.
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		boolean found = false;
		// Shared by reference with the info once attached, so errorcode and errordesc fill it
		// whether they come before or after resultcode.
		ErrorInfo errorInfo = new ErrorInfo();
		// Non-null only for getAppStrategy; it gates every strategy tag below.
		AppStrategyInfoList list = info instanceof AppStrategyInfoList ? (AppStrategyInfoList) info : null;
		// The strategy element seen last: logId and logControl always go to it, and any that come
		// before the first strategy element are ignored.
		AppStrategyInfo strategy = null;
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
					String text = getString(parser.nextText());
					if (!SDKUtil.isEmpty(text)) {
						// Status keeps the raw text and success is the exact string "0", so "00"
						// attaches the error, whereas AccountParser compares the value after
						// getInt.
						info.setStatus(text);
						if (!"0".equals(text)) {
							info.setErrorInfo(errorInfo);
						}
						if (list != null) {
							// The list keeps its own copy of the result code beside BaseInfo's
							// status.
							list.setResultCode(text);
						}
					}
				} else if (tagName.equalsIgnoreCase(errorcodeTag)) {
					errorInfo.setErrorCode(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase(errordescTag)) {
					errorInfo.setErrorName(getString(parser.nextText()));
				} else if (list == null) {
					// For every other reply type the remaining tags are skipped here, so a
					// strategy-like tag in a heartbeat reply changes nothing.
					continue;
				} else if (tagName.equalsIgnoreCase("logVersion")) {
					list.setLogVersion(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("duration")) {
					list.setDuration(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("fileSize")) {
					list.setFileSize(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("totalSwitch")) {
					list.setTotalSwitch(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("strategy")) {
					// A strategy element only opens an entry: its children arrive as later start
					// tags, matched by the logId and logControl branches.
					strategy = new AppStrategyInfo();
					// Made lazily, so a reply with no strategy element leaves getAppStrategyList
					// null rather than empty.
					if (list.getAppStrategyList() == null) {
						list.setAppStrategyList(new ArrayList<AppStrategyInfo>());
					}
					// Example: strategy(logId a, logControl b) followed by strategy(logId c)
					// yields two entries, (a, b) and (c, null).
					list.getAppStrategyList().add(strategy);
				} else if (tagName.equalsIgnoreCase("logId") && strategy != null) {
					strategy.setLogId(getString(parser.nextText()));
				} else if (tagName.equalsIgnoreCase("logControl") && strategy != null) {
					strategy.setLogControl(getString(parser.nextText()));
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML ends the pass without rethrowing; a reply whose response tag was
			// already seen is returned partly filled.
			e.printStackTrace();
		}
		// Without a response element the info is dropped, even if other tags filled it.
		return found ? info : null;
	}
}
