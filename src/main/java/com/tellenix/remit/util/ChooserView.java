package com.tellenix.remit.util;

import java.util.List;

/**
 * Defines the interface for widgets that allow you to choose one of many options. Typically
 * contain an internal view (a (popup) list, spinner, text field, etc) that allows the user to
 * see all available options and select their choice.
 *
 *  * AKA Spinner, Picker, Choice
 *
 * @param <T> The type of data contained in the options. A selected option returns with this type.
 */
public interface ChooserView<T> {
    void setOptions(List<T> options);
    T getValue();
    void setValue(T value);

    /**
     * AutoCompleteChooserView calls this only when the value really changes, passing null when it
     * is cleared.
     */
    interface ValueChangedListener<T> {
        void onValueChanged(T newValue);
    }
}
