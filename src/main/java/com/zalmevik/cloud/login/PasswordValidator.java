/*
 * Accepts a password only when it has 6 to 15 characters and every one is an ASCII letter, a digit
 * or a symbol listed in validchars, space included; fixText replaces rejected text with an empty
 * string.
 */
package com.zalmevik.cloud.login;

import android.widget.AutoCompleteTextView;

public class PasswordValidator implements AutoCompleteTextView.Validator {
    private final String validchars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789`~!@#$%^&()- =+[]{}|:;\"\\'<,>?/";

    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

    public boolean isValid(CharSequence text) {
        if(text.length()<6||text.length()>15){
            return false;
        }
        for (int i = 0 ; i < text.length() ; i++) {
            char c = text.charAt(i);
            if (!validchars.contains(new StringBuffer().append(c).toString())) {
                return false;
            }
        }
        return true;
    }
}
