/*
 * Accepts text of 5 to 40 characters that Address.parse turns into at least one entry, and fixText
 * replaces rejected text with an empty string.
 */
package com.zalmevik.cloud.login;

import android.widget.AutoCompleteTextView;

public class EmailAddressValidator implements AutoCompleteTextView.Validator{

	@Override
	public CharSequence fixText(CharSequence invalidText) {
		return "";
	}

	@Override
	public boolean isValid(CharSequence text) {
		
		if((text.length() >= 5) && (text.length() <= 40) && (Address.parse(text.toString()).length > 0))
		{
			return true;
		}
		
		return false;
	}

}
