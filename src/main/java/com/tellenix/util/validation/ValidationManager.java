/*
 * Keeps a map from each field's validator to its error label and whether that label is showing.
 * Each notification first enables or disables the submit button from the validity of all included
 * fields. It then shows or hides that one field's label, scrolling the label into view when it
 * appears. The addTextField overloads wrap an EditText in an EditTextValidationBehaviour, whose
 * listeners drive the notifications.
 */
package com.tellenix.util.validation;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellenix.util.Assertions;
import com.tellenix.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

public class ValidationManager {
    private static final String TAG = "ValidationManager";
    private final Activity activity;
    /**
     * Package-private so EditTextValidationBehaviour can click it on the keyboard's Done action.
     */
    final View button;

    public interface FieldValidator {
        public String currentValidationError();

        public boolean isValid();

        public boolean shouldDisplayError();

        public boolean shouldBeIncluded();
    }

    private static class Field {
        TextView errorLabel;
        FieldValidator validator;
        boolean wasShowingError;
    }

    private HashMap<FieldValidator, Field> fields = new HashMap<>();

    public ValidationManager(Activity activity, int buttonId) {
        this.activity = activity;
        // With no fields registered yet, the form counts as valid, so the button starts enabled.
        this.button = Assertions.checkNotNull(activity.findViewById(buttonId));
        updateNextButtonState();
    }


    /**
     * The validator must already have been added: fields.get returns null for an unknown one, and
     * the display update reads from that result.
     */
    public void notifyFieldValidityChanged(FieldValidator validator) {
        updateNextButtonState();
        updateFieldValidityDisplay(fields.get(validator));
    }


    public ValidationManager addField(FieldValidator validator, TextView errorLabel) {
        if (errorLabel != null) {
            errorLabel.setTextColor(Color.RED);
            errorLabel.setVisibility(View.GONE);
        }
        Field field = new Field();
        field.errorLabel = errorLabel;
        field.validator = Assertions.checkNotNull(validator);
        field.wasShowingError = false;

        // Keyed by the validator object, so adding the same one again replaces its Field. The
        // label starts GONE with wasShowingError false, so both agree before the first display
        // update.
        fields.put(validator, field);
        updateNextButtonState();
        updateFieldValidityDisplay(field);

        return this;
    }

    /**
     * Error values are not recomputed here; each field only has its button state and label
     * reapplied.
     */
    public void revalidateAll() {
        for (Map.Entry<FieldValidator, Field> entry : fields.entrySet()) {
            notifyFieldValidityChanged(entry.getValue().validator);
        }
    }

    private void updateNextButtonState() {
        button.setEnabled(isCompleteFormValid());
    }

    private boolean isCompleteFormValid() {
        for (FieldValidator validator : fields.keySet()) {
            if (!validator.isValid() && validator.shouldBeIncluded()) return false;
        }
        return true;
    }

    private void updateFieldValidityDisplay(Field field) {
        if (field.errorLabel == null) return;
        boolean errorShouldBeShown = !field.validator.isValid() && field.validator.shouldDisplayError();

        // Acts only when the shown state changes, so setText, the scroll and the log run once each
        // time an error appears.
        if (field.wasShowingError == errorShouldBeShown) return;

        field.wasShowingError = errorShouldBeShown;
        if (errorShouldBeShown) {
            String errorText = field.validator.currentValidationError();
            field.errorLabel.setText(errorText);
            field.errorLabel.setVisibility(View.VISIBLE);
            UIUtil.scrollToBottomOfView(field.errorLabel);
            Log.d(TAG, "Showing error message: " + errorText);
        } else {
            field.errorLabel.setVisibility(View.GONE);
        }
    }

    public ValidationManager addTextField(int field_id) {
        return addTextField(field_id, 0, new EditTextValidationBehaviour.ValidationChecker() {
            @Override
            public String getErrorForValue(String value) {
                // Default checker: an empty value gives the error, and any single character
                // passes.
                return value.length() > 0 ? null : "Must have >0 chars";
            }
        });
    }

    public ValidationManager addTextField(int field_id, int errorLabel_id, EditTextValidationBehaviour.ValidationChecker checker) {
        return addTextField((EditText) activity.findViewById(field_id), (TextView) activity.findViewById(errorLabel_id), checker);
    }

    public ValidationManager addTextField(EditText field, TextView errorLabel, EditTextValidationBehaviour.ValidationChecker checker) {
        addField(new EditTextValidationBehaviour(this, field, checker), errorLabel);
        return this;
    }

}
