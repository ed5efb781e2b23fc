package com.tellenix.regexformatter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;

/**
 * Reformats the whole field through the formatter after every edit and restores the cursor.
 */
public class RegexWatcher implements TextWatcher {
	private boolean currentlyEditing;	
	private EditText field;
	private RegexFormatter formatter;
	
	public RegexWatcher(EditText field, RegexFormatter formatter) {
		this.field = field;
		this.formatter = formatter;
	}
	
	public RegexWatcher(EditText field, String regexp) {
		this.field = field;
		this.formatter = new RegexFormatter(regexp);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Make sure currentlyEditing hasn't been recursively turned on
		if (!currentlyEditing) {
			// do formatting
			RegexFormatter.RegexFormatResult res = formatter.format(s.toString(), field.getSelectionEnd());
			// Guard against re-entry while the formatted string replaces the text
			currentlyEditing = true;
			// replace() fires afterTextChanged again; the flag turns that nested call into a
			// no-op.
			s.replace(0, s.length(), res.result);
			currentlyEditing = false;

			// The selection is set after the replacement, using the index the formatter adjusted
			// and capped to the new length.
			field.setSelection(res.selectionIndex);
		}
	}

	/**
	 *  Test that the current field text matches the whole regex
	 */
	public boolean isValid() {
		// Uses the regex as given, backslashes included, so formatted text can still be invalid,
		// for example when too short.
		final Matcher m = formatter.getRegex().matcher(field.getText());
		return m.matches();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//Does nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Does nothing
	}
}
