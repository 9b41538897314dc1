/*
 * Parses two XML upgrade reply formats into reply objects with an XmlPullParser, matching elements
 * by case-insensitive local name against the tag constants. parseDevUpgrade reads a
 * response-rooted reply into nested objects: it keeps the update info, file list and file entry
 * currently being filled in local variables, and links each to its parent when that element's end
 * tag arrives. parseAppUpgrade fills one flat object from a root-rooted reply and sets its reply
 * code from which elements appear. Numeric fields go through Integer.parseInt or Long.parseLong,
 * and string fields mostly through the trimming getString below. The two methods share only the
 * constant tag names.
 */
package com.zalmevik.hitv.hicloud.parser;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.AppUpgradeReply;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpdateInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpgradeReply;
import com.zalmevik.hitv.hicloud.bean.upgrade.FileInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class Name : UpgradeParser
 * Function :parser for upgrade reply info
 * 
 * 
 */
public class UpgradeParser {
	
	/**
	 * Element names of the device reply format read by parseDevUpgrade; because matching ignores
	 * case, errorCode also matches errorcode.
	 */
	private static final String responseTag = "response";
	private static final String errorcodeTag = "errorCode";
	private static final String errordescTag = "errorDesc";
	
	private static final String latestVersionTag = "latestVersion";
	private static final String updateflagTag = "updateFlag";
	private static final String updatetypeTag = "updateType";
	
	private static final String filelistTag = "fileList";
	private static final String fileinfoTag = "fileInfo";
	/**
	 * These generic names are matched wherever they occur and write into the current fileInfo, so
	 * the method relies on them appearing only inside fileInfo elements.
	 */
	private static final String filetypeTag = "type";
	private static final String downloadurlTag = "downloadUrl";
	private static final String filechecksumTag = "checkSum";
	private static final String filenumTag = "fileNum";
	private static final String filesizeTag = "fileSize";
	private static final String fileversionTag = "version";
	private static final String versiondescTag = "versionDesc";
	private static final String resultTag = "resultCode";
	
	
	/**
	 * Element names of the app reply format read by parseAppUpgrade; root plays the part that
	 * response plays in the device format.
	 */
	private static final String rootTag = "root";
	private static final String apperrorcodeTag = "error_code";
	private static final String apperrornameTag = "error_name";

	private static final String appinfoTag = "AppLists";
	private static final String apppkgnameTag = "AppPackageName";
	private static final String appidTag = "appId";
	private static final String appurlTag = "AppDownLoadUrl";
	private static final String appversionTag = "appVersion";
	private static final String appversioncodeTag = "appVersionCode";
	private static final String appsizeTag = "appSize";
	private static final String appupdateflagTag = "appUpdateFlag";
	private static final String appversiondescTag = "appReleasenotes";
	
	
	/**
	 * Function:parser system upgrade info
	 * @param msg XML String from upgrade reply
	 * @return DevUpgradeReply upgrade info
	 * @throws IOException
	 */
	public static DevUpgradeReply parseDevUpgrade(String msg) throws IOException {
		// Elements must arrive in an order that fills these nulls first: response first; a non-zero
		// resultCode after errorCode or errorDesc gives an empty ErrorInfo in place of theirs.
		// latestVersion must precede the other update fields, and each fileInfo must sit inside
		// fileList. fileNum only sizes the list. Returns null for empty input.
		DevUpgradeReply devUpgradeReply = null; 
		ErrorInfo error = null;
		// These three hold the object currently being filled across many events, and each is
		// linked to its parent only when its closing tag is seen.
		DevUpdateInfo devUpdateInfo = null;
		List<FileInfo> fileList = null;
		FileInfo fileInfo = null;
		// Without a fileNum element the list starts with capacity 0 and still grows as entries are
		// added.
		int fileNum = 0;
		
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
                    if (nodeName.equalsIgnoreCase(responseTag)) {
                    	devUpgradeReply = new DevUpgradeReply();
                    } else if (nodeName.equalsIgnoreCase(resultTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		// Integer.parseInt throws NumberFormatException on text such as "12a",
                    		// and nothing here catches it, so it leaves the method.
                    		devUpgradeReply.setReply(Integer.parseInt(text));
                    	}
                    	// Runs even when the text was empty, so it tests whatever reply value the
                    	// object already held.
                    	if (devUpgradeReply.getReply() != 0) {
                    		error = new ErrorInfo();
                    		devUpgradeReply.setError(error);
                    	}
                    } else if (nodeName.equalsIgnoreCase(errorcodeTag)) {
                    	// A reply of 0 or none may still carry the error elements; they get their
                    	// own ErrorInfo then.
                    	if (null == error) {
                    		error = new ErrorInfo();
                    		devUpgradeReply.setError(error);
                    	}
                    	error.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(errordescTag)) {
                    	if (null == error) {
                    		error = new ErrorInfo();
                    		devUpgradeReply.setError(error);
                    	}
                    	error.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(latestVersionTag)) {
                    	// Each latestVersion element starts a new DevUpdateInfo, so a second one
                    	// discards flags and files read into the first.
                    	devUpdateInfo = new DevUpdateInfo();
                    	devUpdateInfo.setVersion(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(updateflagTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		devUpdateInfo.setUpdateFlag(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(updatetypeTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		devUpdateInfo.setUpdateType(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(versiondescTag)) {
                    	devUpdateInfo.setDesc(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("areaId")) {
                    	// Area values are stored as read, without the trimming getString gives the
                    	// other string fields.
                    	devUpdateInfo.setAreaID(xmlPullParser.nextText());
                    } else if (nodeName.equalsIgnoreCase("areaName")) {
                    	devUpdateInfo.setAreaName(xmlPullParser.nextText());
                    } else if (nodeName.equalsIgnoreCase(filenumTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		fileNum = Integer.parseInt(text);
                    	}
                    } else if (nodeName.equalsIgnoreCase(filelistTag)) {
                    	// With fileNum 3 the list is created with capacity 3 and grows if more
                    	// entries arrive; a negative fileNum makes the ArrayList constructor throw
                    	// IllegalArgumentException.
                    	fileList = new ArrayList<FileInfo>(fileNum);
                    } else if(nodeName.equalsIgnoreCase(fileinfoTag)) {
                    	// A fresh FileInfo for each entry, so the type, downloadUrl, checkSum,
                    	// fileSize and version elements that follow fill only this entry.
                    	fileInfo = new FileInfo();
                    } else if (nodeName.equalsIgnoreCase(filetypeTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		fileInfo.setType(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(downloadurlTag)) {
                    	fileInfo.setDownloadUrl(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(filechecksumTag)) {
                    	fileInfo.setCheckSum(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(filesizeTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		fileInfo.setSize(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(fileversionTag)) {
                    	fileInfo.setVersion(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	devUpgradeReply.setSignatureVerified(getString(xmlPullParser.nextText()));
                    } 
                    break;
                case XmlPullParser.END_TAG:
                	// nodeName is the variable declared in the START_TAG case, since switch cases
                	// share one scope, and it is assigned afresh here.
                	nodeName = xmlPullParser.getName();
                	if (nodeName.equalsIgnoreCase("fileInfo")) {
                		// Entries are appended as each fileInfo closes, so two fileInfo elements
                		// give a list of two in document order.
                		fileList.add(fileInfo);
                	} else if (nodeName.equalsIgnoreCase("fileList")) {
                		// The list goes to whichever DevUpdateInfo is current when fileList
                		// closes, so latestVersion must come before that point.
                		devUpdateInfo.setFileList(fileList);
                	} else if (nodeName.equalsIgnoreCase(responseTag)) {
                		// The update info is attached only when response closes. A parse error
                		// gives no reply at all.
                		devUpgradeReply.setDevUpdateInfo(devUpdateInfo);
                	}
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();  
            }
		} catch (XmlPullParserException e) { 
		  e.printStackTrace();      
		  devUpgradeReply = null;
		}
		return devUpgradeReply;
	}
	
	/**
	 * Function:parser App upgrade info
	 * @param msg XML String from upgrade reply
	 * @return AppUpgradeReply upgrade info
	 * @throws IOException
	 */
	public static AppUpgradeReply parseAppUpgrade(String msg) throws IOException {
		// The reply code comes from element order: error_code or error_name sets it to 1 and
		// AppLists sets it to 0, so the last of these wins; AppLists followed by error_code gives
		// 1, with the ErrorInfo kept in both orders.
		AppUpgradeReply appUpgradeReply = null; 
		ErrorInfo error = null;
		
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
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    // Every other branch writes into the object made here, so root must open
                    // first; a second root replaces it.
                    if (nodeName.equalsIgnoreCase(rootTag)) {
                    	appUpgradeReply = new AppUpgradeReply();
                    } else if (nodeName.equalsIgnoreCase(apperrorcodeTag)) {
                    	//reply is internal set value.
                    	 appUpgradeReply.setReply(1);
                    	 // error_code and error_name share one ErrorInfo, created by whichever of
                    	 // them comes first.
                    	 if (null == error) {
                     		error = new ErrorInfo();
                     		appUpgradeReply.setError(error);
                     	}
                    	error.setErrorCode(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(apperrornameTag)) {                    
                    	 //reply is internal set value.
                    	 appUpgradeReply.setReply(1);
                    	 if (null == error) {
                      		error = new ErrorInfo();
                      		appUpgradeReply.setError(error);
                      	}
                    	 error.setErrorName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(appinfoTag)) {
                    	//reply is internal set value.
                    	appUpgradeReply.setReply(0);
                    } else if (nodeName.equalsIgnoreCase(apppkgnameTag)) {
                    	appUpgradeReply.setPkgName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(appidTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		// The app id is the one field read as a long; the other numbers use
                    		// Integer.parseInt, which throws NumberFormatException above
                    		// 2147483647.
                    		appUpgradeReply.setAppId(Long.parseLong(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(appurlTag)) {
                    	appUpgradeReply.setDownloadUrl(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(appversionTag)) {
                    	appUpgradeReply.setVersionName(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase(appversioncodeTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		appUpgradeReply.setVersionCode(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(appsizeTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		appUpgradeReply.setSize(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(appupdateflagTag)) {
                    	String text = xmlPullParser.nextText();
                    	if(!SDKUtil.isEmpty(text)) {
                    		appUpgradeReply.setUpdateFlag(Integer.parseInt(text));
                    	}
                    } else if (nodeName.equalsIgnoreCase(appversiondescTag)) {
                    	appUpgradeReply.setDesc(getString(xmlPullParser.nextText()));
                    } else if (nodeName.equalsIgnoreCase("signatureServer")) {
                    	appUpgradeReply.setSignatureVerified(getString(xmlPullParser.nextText()));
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
		  // Unlike parseDevUpgrade, a parse error still returns the partly filled reply, or null
		  // if root never opened.
		  e.printStackTrace();      
		}
		return appUpgradeReply;
	}
	
	/**
	 * Maps null to "" and trims surrounding whitespace, so " 1.2.3 " is stored as "1.2.3".
	 */
	private static String getString(String str){
		return (str==null?"":str.trim());
	}
}
