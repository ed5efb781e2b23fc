package com.tellenix.remit.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.regexformatter.RegexWatcher;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.CountryUtil.Country;

import java.util.List;

/**
 * A mobile number field with its country's prefix in front of it. Tapping the prefix opens a
 * country picker over the list given to init.
 */
public class CountryPhoneInputView extends LinearLayout {

    public interface CountryChangedListener {
        void onCountrySelected(String countryIso2);
    }

    private final TextView countryView;
    private final EditText editText;
    private List<Country> countries;
    private boolean showsCountryCode;
    private Country country;
    private RegexWatcher formatWatcher;
    private CountryChangedListener countryChangedListener;

    public CountryPhoneInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        countryView = new TextView(context);
        countryView.setPadding(0, 0, 16, 0);
        countryView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                showSelector();
            }
        });
        addView(countryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        // An id of its own, so two of these views in one layout keep their text apart.
        editText.setId(View.generateViewId());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void init(List<Country> countries) {
        init(countries, true);
    }

    /**
     * Until setCountry is called, the first country of the list is used.
     */
    public void init(List<Country> countries, boolean showsCountryCode) {
        this.countries = countries;
        this.showsCountryCode = showsCountryCode;
        if (country == null && !countries.isEmpty()) {
            setCountry(countries.get(0));
        }
    }

    public void setCountryChangedListener(CountryChangedListener listener) {
        this.countryChangedListener = listener;
    }

    /**
     * Clears the number, and formats what is typed next with the country's pn_format.
     */
    public void setCountry(Country country) {
        this.country = country;
        countryView.setText(country.getPrefix());
        editText.setHint(country.getHint());
        if (formatWatcher != null) {
            editText.removeTextChangedListener(formatWatcher);
            formatWatcher = null;
        }
        String format = JsonUtil.getString(country.getJson(), "pn_format", null);
        if (format != null) {
            formatWatcher = new RegexWatcher(editText, format);
            editText.addTextChangedListener(formatWatcher);
        }
        editText.setText("");
    }

    public Country getCountry() {
        return country;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * The country is the first whose prefix starts the number; the rest goes into the field.
     */
    public void setNumber(String mobile, DB db) throws NumberParseException {
        Country c = CountryUtil.countryForMobile(db, mobile);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = util.parse(mobile, c.getIso2().toUpperCase());
        setCountry(c);
        editText.setText(util.getNationalSignificantNumber(number));
    }

    /**
     * The typed number, read as a number of the current country.
     */
    public Phonenumber.PhoneNumber getNumber() throws NumberParseException {
        return PhoneNumberUtil.getInstance().parse(editText.getText().toString(), country.getIso2().toUpperCase());
    }

    /**
     * E.164, e.g. "+254712345678".
     */
    public String getNumberAsString() throws NumberParseException {
        return PhoneNumberUtil.getInstance().format(getNumber(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public void showSelector() {
        final List<Country> choices = countries;
        CountryPickerDialog.buildCountryPickerDialog(getContext(), choices, country.getIso2(), showsCountryCode,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Country c = choices.get(which);
                        setCountry(c);
                        if (countryChangedListener != null) {
                            countryChangedListener.onCountrySelected(c.getIso2());
                        }
                    }
                }).show();
    }

    /**
     * Valid when libphonenumber accepts the number for the country and, if the country has an
     * ok_pn_pattern, the E.164 form matches it.
     */
    public boolean validate() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;
        try {
            number = getNumber();
        } catch (NumberParseException e) {
            return false;
        }
        if (!util.isValidNumberForRegion(number, country.getIso2().toUpperCase())) {
            return false;
        }
        String okPattern = JsonUtil.getString(country.getJson(), "ok_pn_pattern", null);
        return okPattern == null || util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164).matches(okPattern);
    }

    public String getValidationError() {
        return "Please enter a valid " + country.getName() + " mobile number";
    }

    /**
     * True once as many digits are typed as the country's sample number has.
     */
    public boolean isRightLength() {
        return digits(editText.getText().toString()).length() >= digits(country.getHint()).length();
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
