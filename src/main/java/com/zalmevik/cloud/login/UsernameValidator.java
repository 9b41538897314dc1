/*
 * Validates usernames typed into an AutoCompleteTextView; isValid checks length and characters,
 * and fixText turns rejected text into an empty string.
 */
package com.zalmevik.cloud.login;

import android.widget.AutoCompleteTextView;

public class UsernameValidator implements AutoCompleteTextView.Validator{
	private final String validchars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-@.";
	private final String validFirstChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private final String validLastChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	public CharSequence fixText(CharSequence invalidText) {
		return "";
	}

	/**
	 * For example, "ab_c1" passes, but "abc" fails on length and "ab_c_" fails on its last
	 * character. Each character becomes a one-character string checked with contains.
	 */
	public boolean isValid(CharSequence text) { 
		//username start with Capletter or lowcaseletter; length (3,30]; special chars "_-@." accepted
	    if(text.length()<=3||text.length()>30) return false;
	    if(!validFirstChars.contains(text.charAt(0)+"")) return false;
	    //don't allow special char at tail
	    if(!validLastChars.contains(text.charAt(text.length()-1)+"")) return false;
	    for(int i = 0;i<text.length();i++){
	    	if(!validchars.contains(text.charAt(i)+"")){
	    		return false;
	    		}
	    }
	    return true;
	}

}
