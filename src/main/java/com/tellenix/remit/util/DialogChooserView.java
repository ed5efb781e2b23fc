package com.tellenix.remit.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.mychime.waveremit.app.R;
import com.tellenix.util.Assertions;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection view whose selected value is an element from a list of options. Selection is done
 * via a popup dialog.
 */
public class DialogChooserView<T> extends FrameLayout implements ChooserView<T> {

    /** Listeners notified about value changes. */
    private final List<ValueChangedListener<T>> listeners = new ArrayList<>();

    /** User-facing view for the user's current selection when there is one. */
    private View selectedItemView;

    /**
     * User-facing view, to be displayed when there is no selected value, but the user must be
     * prompted to make a selection
     */
    private View placeholderView;

    /** Dialog that lets the user choose an option when clicked. */
    private AlertDialog displayedDialog;

    /** Options currently available to be selected. */
    private List<T> options = new ArrayList<>();

    /** Adapter used to map options to view for both display and in the list. */
    private OptionAdapter<T> adapter;

    /** Currently selected value, or null if none is selected. */
    private T value;

    /** Title displayed in the selection list dialog. */
    private String dialogTitle;

    public DialogChooserView(Context context) {
        this(context, null);
    }

    public DialogChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public DialogChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Set up the tap to bring up the dialog
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooser();
            }
        });

        // Ensures there is always a child at index 0, an empty View until an adapter is set.
        redraw();
    }

    @Override
    public int getBaseline() {
        // Baseline comes from the single child, shifted by top padding. -1 is the framework's
        // value for no baseline.
        View contentView = getChildAt(0);
        if (null != contentView) {
            return getPaddingTop() + contentView.getBaseline();
        } else {
            return -1;
        }
    }

    /** Sets the adapter that maps options to views. */
    public void setAdapter(OptionAdapter<T> adapter) {
        // Passing the same adapter again keeps the cached views and any open dialog.
        if (adapter == this.adapter) {
            return;
        }

        this.adapter = adapter;
        // Cached views were built by the old adapter and must be recreated by the new one.
        clearCachedViews();
        dismissChooser();
        redraw();
    }

    public interface OptionAdapter<T> {

        /** Creates/customizes a new view for the selected item */
        View createSelectedItemView(ViewGroup rootView);

        /** Creates/customizes a new view when no item is selected */
        View createPlaceholder(ViewGroup rootView);

        /** Creates/customizes a new view for an item in the list */
        View createListItemView(ViewGroup rootView);

        /** Updates the view for the selected option */
        void bindSelectedItemView(T option, View rootView);

        /** Updates the view for a list option */
        void bindListItemView(T option, View rootView);
    }

    /** Sets the title that will be displayed in the selection dialog */
    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    public void setDialogTitle(int titleId) {
        setDialogTitle(getResources().getString(titleId));
    }

    /** Sets the chooser options. The current value is cleared if it is not in this list. */
    @Override
    public void setOptions(List<T> options) {
        this.options = Assertions.checkNotNull(options);
        // The value is dropped directly rather than through setValue, so listeners are not told
        // when a new option list removes the selection.
        if (!options.contains(value)) {
            value = null;
        }
        dismissChooser();
        redraw();
    }

    /** Retrieves the currently selected value. */
    @Override
    public T getValue() {
        return value;
    }

    /** Sets the currently selected value. The value must be in this chooser view's options list. */
    @Override
    public void setValue(T newValue) {
        Assertions.assertDebug(newValue == null || options.contains(newValue),
                "Current options must contain the set value");
        // An equal value returns early: no listener calls, no dismiss, no redraw.
        if (newValue == value || newValue != null && newValue.equals(value)) {
            return;
        }
        value = newValue;
        // Listeners run before the dialog closes and the view redraws, but getValue already
        // returns the new value.
        for (ValueChangedListener<T> listener : listeners) {
            listener.onValueChanged(value);
        }
        dismissChooser();
        redraw();
    }

    /** Adds a listener to be notified later on when the value changes. */
    public void addValueChangedListener(ValueChangedListener<T> listener) {
        listeners.add(listener);
    }

    public void dismissChooser() {
        if (displayedDialog != null) {
            displayedDialog.dismiss();
            displayedDialog = null;
        }
    }

    public void showChooser() {
        displayedDialog = buildChooserDialog();
        displayedDialog.show();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle b = new Bundle();
        // Saves the index, not the object. -1 means no selection, and also results when the value
        // is not in options.
        b.putInt("selected_idx", value == null ? -1 : options.indexOf(value));
        b.putParcelable("super_state", superState);

        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Non-Bundle state did not come from onSaveInstanceState here, so it goes straight to the
        // superclass.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle b = (Bundle)state;
        super.onRestoreInstanceState(b.getParcelable("super_state"));

        int selectedIdx = b.getInt("selected_idx", -1);
        // The index is matched against whatever options are set at restore time. A negative or
        // out-of-range index is ignored.
        if (selectedIdx >= 0) {
            if (options != null && options.size() > selectedIdx) {
                setValue(options.get(selectedIdx));
            }
        }
        redraw();
    }

    private void clearCachedViews() {
        placeholderView = null;
        selectedItemView = null;
    }

    /** Rebuilds the view tree from the current state of the data */
    private void redraw() {
        // Keeps exactly one child, the view for the current state.
        removeAllViews();
        addView(obtainViewFromAdapter());
    }

    /** Gets the correct view for the current selection from the user's provided adapter or creates
     * a view if none was provided by the user.
     */
    private View obtainViewFromAdapter() {
        if (adapter == null) {
            // If no adapter was set yet, just use an empty view
            return new View(getContext());
        }
        // The placeholder is created once per adapter and never rebound. The selected-item view is
        // rebound on every redraw.
        if (value == null) {
            // If no value is selected yet, we need to be prompting the user to make a selection
            if (placeholderView == null) {
                placeholderView = adapter.createPlaceholder(this);
            }
            return placeholderView;
        }

        if (selectedItemView == null) {
            selectedItemView = adapter.createSelectedItemView(this);
        }
        adapter.bindSelectedItemView(value, selectedItemView);
        return selectedItemView;
    }

    private AlertDialog buildChooserDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setAdapter(new ChoiceListAdapter<T>(getContext(), adapter, options, value),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Reads the options field at click time. setOptions dismisses the
                                // dialog, so positions match the list shown.
                                setValue(options.get(which));
                            }
                        })
                .create();
    }

    private static class ChoiceListAdapter<T> extends BaseAdapter {
        private final OptionAdapter<T> optionAdapter;

        private final List<T> optionsList;

        private final T selectedValue;

        private LayoutInflater inflater;

        private ChoiceListAdapter(Context context, OptionAdapter<T> optionAdapter, List<T> options, T selectedValue) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.optionAdapter = optionAdapter;
            this.optionsList = options;
            this.selectedValue = selectedValue;
        }

        @Override
        public int getCount() {
            return optionsList.size();
        }

        @Override
        public Object getItem(int position) {
            return optionsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Ids are positions, so stability holds only while the list is unchanged during the
         * dialog's life.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent) {
            View itemView;
            // Recycled rows are always wrappers built below, with the option view at child 0.
            ViewGroup wrapper = (ViewGroup) convertView;
            if (wrapper == null) {
                // The option's own view is inserted in front of the wrapper's radio button
                wrapper = (ViewGroup) inflater.inflate(R.layout.item_choice, parent, false);
                itemView = optionAdapter.createListItemView(wrapper);
                wrapper.addView(itemView, 0);
            } else {
                itemView = wrapper.getChildAt(0);
            }

            RadioButton rb = (RadioButton) wrapper.findViewById(R.id.radiobutton);

            T option = optionsList.get(position);
            optionAdapter.bindListItemView(option, itemView);

            // Options must be non-null. A null selection checks no row.
            rb.setChecked(option.equals(selectedValue));

            return wrapper;
        }
    }
}
