/*
 * Turns XML reply strings into payment and recharge result objects with an XmlPullParser. Each of
 * the four static methods builds its own parser, walks the events in order and creates its result
 * object when a response element opens. Child elements, matched by case-insensitive local name,
 * then fill that object, and a resultcode other than "0" attaches an ErrorInfo that later
 * errorcode and errordesc elements fill. The methods share no state. Text is cleaned with
 * getString and getInt, inherited from ParserCommons.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.PayResult;
import com.zalmevik.hitv.hicloud.bean.recharge.PaymentInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.RechargeResult;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class Name : RechargeParser
 * Function : parser for recharge reply message
 * 
 * 
 */
public class RechargeParser extends ParserCommons {
	
	/**
	 * Function: parser XML response string to Payment info
	 * @throws IOException
	 */
	public static PaymentInfo parserPaymentInfo(String msg) throws IOException {
		// Stays null until a response element opens, and every other branch writes into it, so
		// response must come before the other elements or the method cannot fill it.
		PaymentInfo paymentInfo = null; 
		// Created only by a resultcode other than "0"; the errorcode and errordesc branches write
		// into it, so those elements must follow such a resultcode.
		ErrorInfo errorInfo = null;
		// TextUtils.isEmpty is true for both null and "", so either returns null before any parser
		// is built.
		if (TextUtils.isEmpty(msg)) {
			return null;
		}
		
		try {
			
			XmlPullParserFactory pullParserFactory;  
			pullParserFactory = XmlPullParserFactory.newInstance();  
			// With namespace awareness getName returns the local name without its prefix, so a
			// prefixed resultcode element still matches the branches below.
			pullParserFactory.setNamespaceAware(true);  
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();  
			
			StringReader stringReader = new StringReader(msg);  
			xmlPullParser.setInput(stringReader);
			
			int eventType = xmlPullParser.getEventType();  
            // Each pass handles the current event and then advances with next() at the bottom;
            // only END_DOCUMENT ends the loop.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	break;
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    // A second response element replaces the object, dropping every field read
                    // before it.
                    if (nodeName.equalsIgnoreCase("response")) {
                    	paymentInfo = new PaymentInfo();
                    } else if (nodeName.equalsIgnoreCase("resultcode")) {
                    	// nextText reads the element's text and leaves the parser on its end tag,
                    	// which the next() at the bottom of the loop steps past; it throws
                    	// XmlPullParserException if the element holds child elements.
                    	String text = xmlPullParser.nextText();
                    	if (SDKUtil.isEmpty(text)) {
                    		// This break leaves only the switch, so an empty resultcode sets no
                    		// status and creates no ErrorInfo, and the loop goes on.
                    		break;
                    	}
                    	paymentInfo.setStatus(text);
                    	// The check is for exactly "0": text "0" attaches nothing, while "1"
                    	// attaches a fresh ErrorInfo for the error elements that follow.
                    	if (!paymentInfo.getStatus().equals("0")) {
                    		errorInfo = new ErrorInfo();
                    		paymentInfo.setErrorInfo(errorInfo);
                    	}
                    } else if (nodeName.equalsIgnoreCase("errorcode")) {
                    	errorInfo.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("errordesc")) {
                    	errorInfo.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("maxAmount")) {
                    	String str = getString(xmlPullParser.nextText());
                    	// An empty amount skips the setter, so the field keeps whatever value
                    	// PaymentInfo starts with instead of reaching getInt.
                    	if (SDKUtil.isEmpty(str)) {
                    		break;
                    	}
                    	paymentInfo.setMaxAmount(getInt(str));
                    } else if (nodeName.equalsIgnoreCase("minAmount")) {
                    	String str = getString(xmlPullParser.nextText());
                    	if (SDKUtil.isEmpty(str)) {
                    		break;
                    	}
                    	paymentInfo.setMinAmount(getInt(str));
                    } else if (nodeName.equalsIgnoreCase("presentPlanContent")) {
                    	paymentInfo.setPlanContent(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	paymentInfo.setSignatureVerified(getString(xmlPullParser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();  
            }
		} catch (XmlPullParserException e) { 
		  // Only XmlPullParserException is caught; the object built so far, partly filled or still
		  // null, is returned, while IOException and runtime exceptions leave the method.
		  e.printStackTrace();      
		}
		return paymentInfo;
	}

	/**
	 * Function: parser XML response string to Recharge result
	 * @throws IOException
	 */
	public static RechargeResult parserRechargeResult(String msg) throws IOException {
		// Follows the same steps as parserPaymentInfo, but fills a RechargeResult and reads
		// rechargeContent and signatureServer in place of the amount and plan fields.
		RechargeResult rechargeResult = null; 
		ErrorInfo errorInfo = null;
		if (TextUtils.isEmpty(msg)) {
			return null;
		}
		
		try {
			
			XmlPullParserFactory pullParserFactory;  
			pullParserFactory = XmlPullParserFactory.newInstance();  
			pullParserFactory.setNamespaceAware(true);  
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();  
			
			StringReader stringReader = new StringReader(msg);  
			xmlPullParser.setInput(stringReader);
			
			int eventType = xmlPullParser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	break;
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    if (nodeName.equalsIgnoreCase("response")) {
                    	rechargeResult = new RechargeResult();
                    } else if (nodeName.equalsIgnoreCase("resultcode")) {
                    	String text = xmlPullParser.nextText();
                    	if (SDKUtil.isEmpty(text)) {
                    		break;
                    	}
                    	rechargeResult.setStatus(text);
                    	if (!rechargeResult.getStatus().equals("0")) {
                    		errorInfo = new ErrorInfo();
                    		rechargeResult.setErrorInfo(errorInfo);
                    	}
                    } else if (nodeName.equalsIgnoreCase("errorcode")) {
                    	errorInfo.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("errordesc")) {
                    	errorInfo.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("rechargeContent")) {
                    	// rechargeContent is stored through setRechargeCotnet, the same setter
                    	// parseAliPayChannelUrl uses for its URL.
                    	rechargeResult.setRechargeCotnet(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	rechargeResult.setSignatureVerified(getString(xmlPullParser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();  
            }
		} catch (XmlPullParserException e) { 
		  e.printStackTrace();      
		}
		return rechargeResult;
	}
	
	/**
	 * Function: parser XML response string to channel URL
	 * @throws IOException
	 */
	public static RechargeResult parseAliPayChannelUrl(String msg) throws IOException {
		// Matches parserRechargeResult step for step, except that the channelUrl text goes into
		// the setRechargeCotnet field, so callers read the URL where recharge content would
		// otherwise sit.
		RechargeResult rechargeResult = null; 
		ErrorInfo errorInfo = null;
		if (TextUtils.isEmpty(msg)) {
			return null;
		}
		
		try {
			
			XmlPullParserFactory pullParserFactory;  
			pullParserFactory = XmlPullParserFactory.newInstance();  
			pullParserFactory.setNamespaceAware(true);  
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();  
			
			StringReader stringReader = new StringReader(msg);  
			xmlPullParser.setInput(stringReader);
			
			int eventType = xmlPullParser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	break;
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    if (nodeName.equalsIgnoreCase("response")) {
                    	rechargeResult = new RechargeResult();
                    } else if (nodeName.equalsIgnoreCase("resultcode")) {
                    	String text = xmlPullParser.nextText();
                    	if (SDKUtil.isEmpty(text)) {
                    		break;
                    	}
                    	rechargeResult.setStatus(text);
                    	if (!rechargeResult.getStatus().equals("0")) {
                    		errorInfo = new ErrorInfo();
                    		rechargeResult.setErrorInfo(errorInfo);
                    	}
                    } else if (nodeName.equalsIgnoreCase("errorcode")) {
                    	errorInfo.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("errordesc")) {
                    	errorInfo.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("channelUrl")) {
                    	rechargeResult.setRechargeCotnet(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	rechargeResult.setSignatureVerified(getString(xmlPullParser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();  
            }
		} catch (XmlPullParserException e) { 
		  e.printStackTrace();      
		}
		return rechargeResult;
	}
	

	/**
	 * Function: parser XML response string to payment info of App pay to inner channel
	 * @throws IOException
	 */
	public static PayResult parseAppInnerPay(String msg) throws IOException {
		// Holds a PayResult despite its name; besides the shared status and error handling it
		// reads rechargeContent into setContent and sendToTp as a number.
		PayResult rechargeResult = null; 
		ErrorInfo errorInfo = null;
		if (TextUtils.isEmpty(msg)) {
			return null;
		}
		
		try {
			
			XmlPullParserFactory pullParserFactory;  
			pullParserFactory = XmlPullParserFactory.newInstance();  
			pullParserFactory.setNamespaceAware(true);  
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();  
			
			StringReader stringReader = new StringReader(msg);  
			xmlPullParser.setInput(stringReader);
			
			int eventType = xmlPullParser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	break;
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    if (nodeName.equalsIgnoreCase("response")) {
                    	rechargeResult = new PayResult();
                    } else if (nodeName.equalsIgnoreCase("resultcode")) {
                    	String text = xmlPullParser.nextText();
                    	if (SDKUtil.isEmpty(text)) {
                    		break;
                    	}
                    	rechargeResult.setStatus(text);
                    	if (!rechargeResult.getStatus().equals("0")) {
                    		errorInfo = new ErrorInfo();
                    		rechargeResult.setErrorInfo(errorInfo);
                    	}
                    } else if (nodeName.equalsIgnoreCase("errorcode")) {
                    	errorInfo.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("errordesc")) {
                    	errorInfo.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("rechargeContent")) {
                    	rechargeResult.setContent(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("sendToTp")) {
                    	// The raw text is tested before conversion, so an empty sendToTp never
                    	// reaches getInt and the field keeps its starting value.
                    	String text = xmlPullParser.nextText();
                    	if (SDKUtil.isEmpty(text)) {
                    		break;
                    	}
                    	rechargeResult.setSendToTp(getInt(text));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	rechargeResult.setSignatureVerified(getString(xmlPullParser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();  
            }
		} catch (XmlPullParserException e) { 
		  e.printStackTrace();      
		}
		// Null when the input has no response element or when a parse error comes before one.
		return rechargeResult;
	}
}
