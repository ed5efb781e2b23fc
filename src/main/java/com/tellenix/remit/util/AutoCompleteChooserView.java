/*
 * A single-choice widget that stacks two children in a frame: an autocomplete text field for
 * typing and filtering, and an adapter-built view showing the chosen value. rebindViews shows the
 * field while nothing is chosen or while editing, and shows the chosen value otherwise. Picking a
 * dropdown row sets the value, notifies listeners and moves focus onward; tapping the chosen value
 * returns to editing with an empty field. The caller supplies an OptionAdapter, which builds and
 * binds both kinds of view and decides which options match typed text. The caller also supplies
 * the options list, which drives both filtering and saved state.
 */
package com.tellenix.remit.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.mychime.waveremit.app.R;
import com.tellenix.util.Assertions;
import com.tellenix.util.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteChooserView<T> extends FrameLayout implements ChooserView<T> {

    /**
     * Current choices; setValue checks new values against it, and saved state stores the value as
     * an index into it.
     */
    private List<T> options;
    private OptionAdapter<T> adapter;

    private AutoCompleteTextView autocompleteView;
    private View selectedItemView;
    private CharSequence hint;
    /**
     * True while the text field has focus or after the chosen view is tapped; it keeps the field
     * visible even when a value is set.
     */
    private boolean isEditing;
    private T value;

    /**
     * Supplied by the caller: decides which items match typed text, and creates and binds the
     * views for the chosen value and for each dropdown row.
     */
    public interface OptionAdapter<T> {
        boolean textInputMatchesItem(T item, String text);

        View createSelectedItemView(ViewGroup parent);
        View createListItemView(ViewGroup parent);

        void bindSelectedItemView(T value, View view);
        void bindListItemView(T value, View view);
    }

    /**
     * Called in registration order on each real value change; nothing here removes a listener.
     */
    private final List<ValueChangedListener<T>> listeners = new ArrayList<>();

    public AutoCompleteChooserView(Context context) {
        this(context, null);
    }

    public AutoCompleteChooserView(Context context, AttributeSet attrs) {
        // Uses the button style attribute as the default style for the frame.
        this(context, attrs, R.attr.buttonStyle);
    }

    public AutoCompleteChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The views are built before any adapter is set, so the chosen-value view starts as a
        // plain empty View.
        recreateViews();
        rebindViews();

        // Runs once after the first layout, when both children have baselines, and then
        // unregisters itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                maybeAlignSelectedItemViewToBaseline();
            }
        });
    }

    @Override public int getBaseline() {
        // Reports the field's baseline plus the top padding, so a parent can baseline-align this
        // widget; -1 means no baseline.
        return autocompleteView != null ? getPaddingTop() + autocompleteView.getBaseline() : -1;
    }

    public void setAdapter(OptionAdapter<T> adapter) {
        // Setting the same adapter again keeps the existing views and listeners.
        if (adapter == this.adapter) { return; }
        this.adapter = adapter;
        // The chosen-value view comes from the adapter, so a new adapter means both children are
        // rebuilt before binding.
        recreateViews();
        rebindCompletionAdapter();
        rebindViews();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        rebindViews();
    }

    public void setHint(int resId) {
        setHint(getResources().getString(resId));
    }

    @Override public void setOptions(List<T> options) {
        Assertions.checkNotNull(options);
        // An equal list is skipped, so a content-equal replacement neither clears the value nor
        // rebuilds the dropdown adapter.
        if (options.equals(this.options)) { return; }
        this.options = options;
        // A value missing from the new options is dropped without notifying listeners.
        if (!this.options.contains(value)) { value = null; }

        rebindCompletionAdapter();
        rebindViews();
    }

    @Override public T getValue() {
        return value;
    }

    @Override public void setValue(T newValue) {
        // A value outside the options fails only the debug assertion; options must be set first,
        // because the check reads the list.
        Assertions.assertDebug(newValue == null || options.contains(newValue),
                "Current options must contain the set value");
        // The same instance or an equal value is ignored, so listeners fire only on real changes,
        // including a change to null.
        if (newValue == value || (newValue != null && newValue.equals(value))) { return; }

        value = newValue;
        for (ValueChangedListener<T> listener : listeners) {
            listener.onValueChanged(newValue);
        }
        rebindViews();
    }

    public void addValueChangedListener(ValueChangedListener<T> listener) {
        listeners.add(listener);
    }

    @Override protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        // Only the chosen index is stored, so a restore needs the same options set beforehand; -1
        // stands for no choice.
        int selectedIdx = value == null ? -1 : options.indexOf(value);
        bundle.putInt("selected_idx", selectedIdx);

        bundle.putParcelable("super_state", superState);
        return bundle;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        // A state object that is not a Bundle did not come from this class, so it goes straight to
        // the superclass.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super_state"));

        int idx = bundle.getInt("selected_idx", -1);
        // An index outside the current options is ignored, and the value stays as it is.
        if (idx >= 0 && options != null && options.size() > idx) {
            setValue(options.get(idx));
        }
        rebindViews();
    }

    private void rebindViews() {
        // The hidden child is made INVISIBLE, not GONE, so it keeps its place in the frame's
        // layout.
        if (value == null || isEditing) {
            selectedItemView.setVisibility(View.INVISIBLE);
            autocompleteView.setVisibility(View.VISIBLE);
            autocompleteView.setHint(hint);
        } else {
            selectedItemView.setVisibility(View.VISIBLE);
            autocompleteView.setVisibility(View.INVISIBLE);
            // Without an adapter, the chosen view is an empty placeholder and is left unbound.
            if (adapter != null) {
                adapter.bindSelectedItemView(value, selectedItemView);
                maybeAlignSelectedItemViewToBaseline();
            }
        }
    }

    /// Moves the selected item view down so its baseline lines up with the text field's
    private void maybeAlignSelectedItemViewToBaseline() {
        int autoCompleteBaseline = getBaseline();
        // Acts only when both baselines are positive; before layout the field reports -1 and
        // nothing moves.
        if (selectedItemView.getBaseline() > 0 && autoCompleteBaseline > 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedItemView.getLayoutParams();
            // Both children already sit below the top padding, so only the field's own baseline counts.
            layoutParams.topMargin = autocompleteView.getBaseline() - selectedItemView.getBaseline();
            // Setting the params again requests a new layout; for example, a field baseline of 30
            // and a view baseline of 18 give a top margin of 12.
            selectedItemView.setLayoutParams(layoutParams);
        }
    }

    private void rebindCompletionAdapter() {
        // Needs both the options and the adapter, so whichever of setOptions and setAdapter runs
        // second installs the dropdown adapter.
        if (options == null || adapter == null) { return; }
        // A new display adapter starts unfiltered over the full options list.
        autocompleteView.setAdapter(new CompletionDisplayAdapter<T>(options, adapter));
    }

    /// Rebuilds the text field and the selected item view
    private void recreateViews() {
        // Drops the old children together with their listeners; text typed in the old field is not
        // carried over.
        removeAllViews();
        autocompleteView = new AutoCompleteTextView(getContext());
        autocompleteView.setAlwaysDisplayWhenFocused(true);
        autocompleteView.setSingleLine();
        autocompleteView.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        autocompleteView.setHintTextColor(getResources().getColor(R.color.lightGray));
        autocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dropdown's adapter holds the filtered list, so the clicked position is
                // looked up there rather than in options.
                setValue((T) autocompleteView.getAdapter().getItem(position));

                // Moving focus onward ends editing through the focus listener, which swaps the
                // field for the chosen view; if no next view exists, the field keeps focus and
                // stays visible.
                View next = focusSearch(FOCUS_DOWN);
                if (next != null) {
                    next.requestFocus();
                }
            }
        });
        autocompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone decides editing, so leaving the field shows the chosen view again
                // when a value is set.
                isEditing = hasFocus;
                rebindViews();
                if (hasFocus) { showDropdown(); }
            }
        });
        // A click on a field that already has focus reopens the dropdown, which a focus change
        // alone would not.
        autocompleteView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                showDropdown();
            }
        });
        addView(autocompleteView);

        if (adapter != null) {
            selectedItemView = adapter.createSelectedItemView(this);
        } else {
            selectedItemView = new View(getContext());
        }
        // Switches to editing with an empty field; the value itself stays until a new row is
        // picked.
        selectedItemView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                isEditing = true;
                rebindViews();
                autocompleteView.setText(null);
                autocompleteView.requestFocus();
            }
        });
        // Added after the field, so it is drawn on top of it.
        addView(selectedItemView);
    }

    private void showDropdown() {
        // Avoids reopening a dropdown that is already showing.
        if (!autocompleteView.isPopupShowing()) {
            autocompleteView.showDropDown();
        }
    }

    /**
     * Shows the options that OptionAdapter.textInputMatchesItem accepts; the full list is never
     * changed, and only the filtered list is swapped.
     */
    private static class CompletionDisplayAdapter<T> extends BaseAdapter implements Filterable {

        private final List<T> completeOptionSet;
        private final OptionAdapter<T> adapter;
        private List<T> filteredOptionSet;

        public CompletionDisplayAdapter(List<T> completeOptionSet, OptionAdapter<T> adapter) {
            this.completeOptionSet = completeOptionSet;
            this.adapter = adapter;

            filteredOptionSet = this.completeOptionSet;
        }

        @Override public int getCount() {
            return filteredOptionSet.size();
        }

        @Override public T getItem(int position) {
            return filteredOptionSet.get(position);
        }

        @Override public long getItemId(int position) {
            // Ids are positions within the current filtered list, so they change when the filter
            // changes.
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is created only when there is none to reuse, and every row is rebound.
            if (convertView == null) {
                convertView = adapter.createListItemView(parent);
            }
            adapter.bindListItemView(getItem(position), convertView);
            return convertView;
        }

        @Override public Filter getFilter() {
            return new Filter() {
                // Runs on the Filter's worker thread, so it only reads the full list and builds a
                // new result list.
                @Override protected FilterResults performFiltering(CharSequence constraint) {
                    // Null or empty input shows every option.
                    if (TextUtils.isEmpty(constraint)) {
                        FilterResults results = new FilterResults();
                        results.count = completeOptionSet.size();
                        results.values = completeOptionSet;
                        return results;
                    }

                    List<T> matches = new ArrayList<>();
                    String textInput = constraint.toString();

                    // Matches keep their option order; for example, typing "ca" over three options
                    // where the first and third match yields those two in that order.
                    for (T item : completeOptionSet) {
                        if (adapter.textInputMatchesItem(item, textInput)) {
                            matches.add(item);
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.count = matches.size();
                    results.values = matches;

                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; the filtered list is replaced whole and then the
                    // dropdown is redrawn.
                    filteredOptionSet = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
