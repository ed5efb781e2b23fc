/*
 * Ready-made ValidationChecker subclasses, each returning null for an accepted value and an error
 * message otherwise; as members of an interface they are implicitly public and static.
 */
package com.tellenix.util.validation;

import com.tellenix.regexformatter.RegexWatcher;

import org.joda.time.format.DateTimeFormat;

public interface FieldCheckers {

    class EmailValidator extends EditTextValidationBehaviour.ValidationChecker {
        public String getErrorForValue (String text) {
            // Loose check: something@domain.tld with a top-level domain of at least two characters
            if (!text.matches("^.+@.*[^.]\\.[^.]{2,}$")) {
                return "That doesn't look like a valid email address.";
            }
            return null;
        }
    }

    class PasswordValidator extends EditTextValidationBehaviour.ValidationChecker {
        private int minLength;
        public PasswordValidator(int minLength) {
            this.minLength = minLength;
        }
        public String getErrorForValue(String text) {
            if (text.length() < this.minLength) {
                return "Your password must be at least "+Integer.toString(this.minLength)+" characters";
            }
            return null;
        }
    }

    class NameValidator extends EditTextValidationBehaviour.ValidationChecker {
        private String errmsg;

        public NameValidator(String errmsg) {
            this.errmsg = errmsg;
        }

        // Requires a first and a last name separated by a space
        public String getErrorForValue(String text) {
            String trimmedValue = text.trim();
            int spaceLoc = trimmedValue.indexOf(" ");
            // Only the first space counts, and it needs at least two characters before and after
            // it: "Al Bo" has its space at 2 with length 5, so 2 >= 3 is false and it passes,
            // while "A Bob" fails with the space at 1.
            if (trimmedValue.length() < 4
                    || spaceLoc < 2
                    || spaceLoc >= trimmedValue.length()-2) {
                return this.errmsg;
            }
            return null;
        }
    }

    class DateValidator extends EditTextValidationBehaviour.ValidationChecker {
        private String errMsg;
        private String datePattern;

        public DateValidator(String errMsg, String datePattern) {
            this.errMsg = errMsg;
            this.datePattern = datePattern;
        }

        public String getErrorForValue(String text) {
            // Length is checked first so that only full-length input is parsed. A malformed value
            // and an invalid pattern both raise IllegalArgumentException, which maps to the same
            // message.
            if (text.length() != 10) {
                return this.errMsg;
            }
            try {
                org.joda.time.format.DateTimeFormatter fmt = DateTimeFormat.forPattern(this.datePattern);
                if (fmt.parseDateTime(text) != null) {
                    return null;
                }
                return this.errMsg;
            } catch (IllegalArgumentException iae) {
                return this.errMsg;
            }
        }

        public boolean shouldDisplayErrorAlthoughFocused(String text) {
            return text.length() == 10;
        }
    }

    class RegexFieldValidator extends EditTextValidationBehaviour.ValidationChecker {
        String errmsg;
        RegexWatcher watcher;

        public RegexFieldValidator(RegexWatcher watcher, String errmsg) {
            this.errmsg = errmsg;
            this.watcher = watcher;
        }

        public String getErrorForValue(String text) {
            // The passed text is ignored; validity comes only from the watcher's own isValid.
            if (!this.watcher.isValid()) {
                return this.errmsg;
            }
            return null;
        }
    }


}
