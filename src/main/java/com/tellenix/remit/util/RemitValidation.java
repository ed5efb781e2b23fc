/*
 * Adapts a `CountryPhoneInputView` to the EditText validation framework; the error text comes from
 * the view's own validation, and the string value passed in is not used.
 */
package com.tellenix.remit.util;

import com.tellenix.util.validation.EditTextValidationBehaviour;

public interface RemitValidation
{
    class PhoneValidator extends EditTextValidationBehaviour.ValidationChecker
    {
        private CountryPhoneInputView phoneInput;

        public PhoneValidator(CountryPhoneInputView phoneInput)
        {
            this.phoneInput = phoneInput;
        }

        @Override
        public String getErrorForValue(String value)
        {
            // Returning null means the value is valid.
            if (!phoneInput.validate())
            {
                return phoneInput.getValidationError();
            }
            return null;
        }

        @Override
        public boolean shouldDisplayErrorAlthoughFocused(String value)
        {
            return phoneInput.isRightLength();
        }
    }
}
