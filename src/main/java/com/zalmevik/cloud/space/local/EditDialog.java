/*
 * Builds and immediately shows a text-input dialog from the dlglayout_edit layout, and keeps its
 * EditText so callers can read or change the input afterward. Each constructor passes through to
 * init, which supplies a default title when none is given, wires the OK and Cancel listeners, and
 * adds an optional middle button. The nested filter caps input by encoded byte length.
 */
package com.zalmevik.cloud.space.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmevik.cloud.R;

public class EditDialog {
	private final int DEFAULT_TITLE_ID = R.string.EditDialog_DEFAULT_TITLE;
	/**
	 * Set in init during construction, so the accessors below work as soon as a constructor
	 * returns.
	 */
	private EditText mEditText = null;
	
	public EditDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener event_ok,
			DialogInterface.OnClickListener event_cancel) {
		// Passes null as the starting text, and 0 with a null listener, so no middle button is
		// added.
		init(context, title, msg, null,
				event_ok, event_cancel, 0, null);
	}
	
	public EditDialog(Context context, String title, String msg,
			String edittext,
			DialogInterface.OnClickListener event_ok,
			DialogInterface.OnClickListener event_cancel) {
		init(context, title, msg, edittext,
				event_ok, event_cancel, 0, null);
	}
	
	public EditDialog(Context context, String title, String msg,
			String edittext,
			DialogInterface.OnClickListener event_ok,
			DialogInterface.OnClickListener event_cancel,
			int middleButtonText_ID,
			DialogInterface.OnClickListener event_middleButton) {
		init(context, title, msg, edittext,
				event_ok, event_cancel, middleButtonText_ID, event_middleButton);
	}
	
    private void init(Context context, String title, String msg,
    		String edittext,
			DialogInterface.OnClickListener event_ok,
			DialogInterface.OnClickListener event_cancel,
			int middleButtonText_ID,
			DialogInterface.OnClickListener event_middleButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		title = (title == null ? context.getString(DEFAULT_TITLE_ID) : title);
		builder.setTitle(title);
		
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogview = factory.inflate(R.layout.dlglayout_edit, null);
		builder.setView(dialogview);
		
		((TextView)dialogview.findViewById(R.id.TextView_PROM)).setText(msg);
		mEditText = (EditText)dialogview.findViewById(R.id.EditText_PROM);
		mEditText.setText(edittext);
		
		builder.setPositiveButton(android.R.string.ok, event_ok);
		builder.setNegativeButton(android.R.string.cancel, event_cancel);
		// A middle button needs both a nonzero string resource and a listener; if either is
		// missing, the dialog has only OK and Cancel.
		if (middleButtonText_ID != 0 && event_middleButton != null) {
			builder.setNeutralButton(middleButtonText_ID, event_middleButton);
		}
		
		// Back presses and outside touches do not dismiss the dialog, and the shown dialog is not
		// kept, so closing it is left to its buttons.
		builder.setCancelable(false);
		builder.show();
	}
    
    public boolean setEditText(String text) {
    	mEditText.setText(text);
    	return true;
    }
    
    public String getEditText() {
    	return mEditText.getText().toString();
    }
    
    public void setMaxLength(int maxLength) {
		// Replaces any filters already on the field with this single byte-length filter.
		mEditText.setFilters(new InputFilter[] {new LengthFilter(maxLength)});
	}
    
    // Limits the input by its encoded byte length rather than by character count.
    public static class LengthFilter implements InputFilter {
		private int mMax;
		
		public LengthFilter(int max) {
			mMax = max;
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Byte counts come from getBytes(), so they depend on the platform's default charset.
			String src_all = dest.toString();
			// Bytes left for the insert are the limit minus the current text's bytes, not counting
			// the dstart..dend range being replaced. For example, with max 10 and a pure insert
			// into 8 ASCII chars, remainbyte is 2.
			int remainbyte = mMax - (src_all.getBytes().length - src_all.substring(dstart, dend).getBytes().length);
			// With no room left, the insert is rejected by returning empty; a source that fits
			// whole is accepted unchanged by returning null.
			if (remainbyte <= 0)
				return "";
			else if (remainbyte >= source.toString().getBytes().length)
				return null;
			
			// Tracing "xyz" with remainbyte 2: "x" and "xy" fit, "xyz" needs 3 bytes, so endpos
			// stops at 2 and "xy" is kept.
			int endpos = start;
			if (remainbyte > 0) {
				// Grows the prefix one char at a time while the next char still fits the remaining
				// budget, so endpos ends after the last char that fits.
				for (; endpos < end; endpos++) {
					String subsrc = source.subSequence(start, endpos + 1).toString();
					int byte_len = subsrc.getBytes().length;
					if (byte_len > remainbyte) {
						break;
					}
				}
				// If the kept prefix ends on a high surrogate, that char is dropped so a surrogate
				// pair is not split; if nothing remains, the insert is rejected.
				if(endpos <= 0)
					return "";
				else if((Character.isHighSurrogate(source.charAt(endpos - 1)) && (--endpos) == start))
					return "";
				return source.subSequence(start, endpos);
			}
			return "";
		}
	}
}
