package com.tellenix.remit.util;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneFormatter
{

    /**
     * Keeps only digits and '+', then feeds them one at a time to the as-you-type formatter for
     * the country.
     */
    public static String format(String number, String country)
    {
        // If the formatter added characters but then fell back to the raw digits,
        // drop the last digit and format again.
        number = number.replaceAll("[^0-9\\+]+", "");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(country);
        boolean addedFormatting = false;

        String out = "";

        for(int i = 0; i < number.length(); ++i)
        {
            out = formatter.inputDigit(number.charAt(i));
            // Output longer than the input so far means the formatter inserted formatting
            // characters at some point.
            if (out.length() > i + 1) addedFormatting = true;
        }
        // The recursion always ends, because each call drops one digit. An empty number returns
        // "".
        boolean fellBackToRawDigits = (addedFormatting && (out.length() == number.length()));
        if (addedFormatting && fellBackToRawDigits)
        {
            return format(number.substring(0, number.length() - 1), country);
        }
        return out;
    }

}
