/*
 * Carries the settings a service reads before each request. The caller sets the server, prefix,
 * token and the OS, TV mode and time-zone details. Language, zip code, country, filter flag,
 * version, format and sign have no setters, so they keep the fixed defaults below. getTimeStamp
 * works out a new value on each call instead of storing one.
 */
package com.zalmevik.hitv.hicloud.bean.global;

/**
 * What every SDK service needs to reach its server: the server address, the caller's token and
 * the terminal's system parameters. A new instance points at DEFAULT_DOMAIN.
 */
public class HiSDKInfo {

	/** The server all services go to unless setDomainName names another: this machine. */
	public static final String DEFAULT_DOMAIN = "localhost:18080";

	/**
	 * Replaced through setDomainName, and nothing here checks its form.
	 */
	private String domainName = DEFAULT_DOMAIN;
	/**
	 * Null until set, since it has no default.
	 */
	private String prefix;
	private String token;
	private String osVersion;
	private String osType;
	private String tvMode;
	private String timeZone;
	/**
	 * This field and the ones after it, up to sign, have no setters, so every instance sends these
	 * same values.
	 */
	private String languageId = "0";
	private String zipCode = "";
	private String countryCode = "";
	private String filterFlag = "0";
	private String version = "1.0";
	private String format = "0";
	private String sign = "";

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getTvMode() {
		return tvMode;
	}

	public void setTvMode(String tvMode) {
		this.tvMode = tvMode;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLanguageId() {
		return languageId;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getFilterFlag() {
		return filterFlag;
	}

	public String getVersion() {
		return version;
	}

	public String getFormat() {
		return format;
	}

	public String getSign() {
		return sign;
	}

	/** The current time in milliseconds, as each request is stamped. */
	public String getTimeStamp() {
		// Worked out on each call instead of stored, so two requests made a moment apart carry
		// different stamps.
		return String.valueOf(System.currentTimeMillis());
	}
}
