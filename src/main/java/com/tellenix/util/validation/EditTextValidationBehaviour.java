/*
 * Ties an EditText to a ValidationChecker by registering itself as the field's text, focus and
 * editor-action listener. It recomputes the error string on every edit, where null means valid,
 * and reports to the ValidationManager, which updates the submit button and the error label.
 * Showing an error requires a prior focus change, a shown field, and either no focus or the
 * checker's opt-in.
 */
package com.tellenix.util.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellenix.util.Assertions;

public class EditTextValidationBehaviour implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener, ValidationManager.FieldValidator {

    private final EditText edit;
    private final ValidationChecker checker;
    private String currentError;
    private boolean hasBeenFocused;
    private boolean shouldDisplayErrorAlthoughFocused;
    private final ValidationManager validationManager;

    /**
     * Focus and editor-action listeners are replaced rather than added. The initial error is
     * computed without notifying the manager, because addField performs the first display update.
     */
    public EditTextValidationBehaviour(ValidationManager validationManager, EditText edit, ValidationChecker checker) {
        this.validationManager = validationManager;
        this.edit = Assertions.checkNotNull(edit);
        this.checker = Assertions.checkNotNull(checker);
        edit.addTextChangedListener(this);
        edit.setOnFocusChangeListener(this);
        edit.setOnEditorActionListener(this);
        String text = edit.getText().toString();
        this.currentError = checker.getErrorForValue(text);
        this.shouldDisplayErrorAlthoughFocused = checker.shouldDisplayErrorAlthoughFocused(text);
    }

    /**
     * Only getErrorForValue must be implemented. When doNextOnBecomeValid is set, a value turning
     * valid moves focus to the next field downward, unless onActionNext returns true to claim the
     * move.
     */
    public abstract static class ValidationChecker {
        protected boolean doNextOnBecomeValid = false;
        public abstract String getErrorForValue(String value);
        public boolean shouldDisplayErrorAlthoughFocused(String value) {return false;};
        public boolean onActionNext() {return false;}
        public void onFocusChange(View v, boolean hasFocus) {};
        public void onBecomeValid(String value) {};
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole field text is revalidated rather than relying on the change arguments
        String prevError = currentError;
        String text = edit.getText().toString();
        this.currentError = checker.getErrorForValue(text);
        this.shouldDisplayErrorAlthoughFocused = checker.shouldDisplayErrorAlthoughFocused(text);
        validationManager.notifyFieldValidityChanged(this);

        // Fires only on the transition from an error to none, after the manager has been notified;
        // further typing on an already valid value does not call onBecomeValid again.
        if (prevError != null && currentError == null) {
            checker.onBecomeValid(text);
            if (checker.doNextOnBecomeValid && !checker.onActionNext()) {
                View nextView = edit.focusSearch(View.FOCUS_DOWN);
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Set on any focus change, gain or loss, so errors stay hidden until the user has first
        // entered the field.
        hasBeenFocused = true;
        validationManager.notifyFieldValidityChanged(this);
        checker.onFocusChange(v, hasFocus);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean nextHandled;
        // Returning true consumes the action, so while the value is invalid Next or Done does
        // nothing further. With no error, Next is left to the checker, and Done clicks the button
        // only if it is enabled.
        if (currentError != null) {
            validationManager.notifyFieldValidityChanged(this);
            nextHandled = true;
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            nextHandled = checker.onActionNext();
        } else if (actionId == EditorInfo.IME_ACTION_DONE && validationManager.button.isEnabled()) {
            validationManager.button.performClick();
            nextHandled = true;
        } else {
            nextHandled = false;
        }
        return nextHandled;
    }

    @Override
    public String currentValidationError() {
        return currentError;
    }

    @Override
    public boolean isValid() {
        return currentError == null;
    }

    @Override
    public boolean shouldDisplayError() {
        // Example: a DateValidator field with 10 typed characters shows its error even while
        // focused; with 9 it waits until focus leaves.
        return hasBeenFocused && edit.isShown() && (this.shouldDisplayErrorAlthoughFocused || !edit.isFocused());
    }

    @Override
    public boolean shouldBeIncluded() {
        return isVisible(edit);
    }

    public void revalidate() {
        String text = edit.getText().toString();
        this.currentError = checker.getErrorForValue(text);
        this.shouldDisplayErrorAlthoughFocused = checker.shouldDisplayErrorAlthoughFocused(text);

        validationManager.notifyFieldValidityChanged(this);
    }

    public void reset() {
        hasBeenFocused = false;
        validationManager.notifyFieldValidityChanged(this);
    }

    // A view counts as visible only if it and all of its view ancestors are VISIBLE
    private static boolean isVisible(View v) {
        do {
            final int vis = v.getVisibility();
            if (vis != View.VISIBLE)
                return false;
            final ViewParent parent = v.getParent();
            if (parent == null || !(parent instanceof View))
                return true;
            v = (View) parent;
        } while (true);
    }

}
