/*
 * Checks a digit string with the Luhn checksum: starting at the rightmost digit, every second
 * digit is doubled and digit-summed, and the total must end in 0.
 */
package com.tellenix.util;

public class Luhn {

    public static boolean isValidNumber(String ccNumber) {
        int sum = doLuhn(ccNumber, false);
        return sum % 10 == 0;
    }

    private static int doLuhn(String number, boolean even) {
        int sum = 0;
        for(int i = number.length() - 1; i >= 0; i--) {
            // Any non-digit character makes parseInt throw NumberFormatException.
            int k = Integer.parseInt(number.substring(i, i + 1));
            if(even) {
                k *= 2;
                if(k > 9) {
                    // This is the same as subtracting 9: 7 doubled is 14, which gives 4 + 1 = 5.
                    k = (k % 10) + 1;
                }
            }
            sum += k;
            even = !even;
        }
        return sum;
    }
}
