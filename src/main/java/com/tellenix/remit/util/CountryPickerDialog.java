/*
 * Builds an AlertDialog.Builder whose list shows one row per country, each with its name and flag,
 * an optional prefix, and a radio button marking the currently selected country. The private
 * adapter renders rows from the caller's list. The builder's click handler passes the tapped
 * position to the caller's listener and then dismisses the dialog. The caller gets the builder
 * back, so it still has to create or show the dialog itself.
 */
package com.tellenix.remit.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mychime.waveremit.app.R;
import com.tellenix.util.CountryUtil;
import com.tellenix.util.CountryUtil.Country;

import java.util.List;

/**
 * Builds the country selection dialog used throughout the app.
 *
 * The listener receives the position of the chosen country in the given list; the dialog
 * dismisses itself after a selection.
 * @see CountryUtil
 * */

public class CountryPickerDialog {

    public static AlertDialog.Builder buildCountryPickerDialog(
            final Context context,
            List<Country> countries,
            String selectedCountryIso2,
            final boolean showsCountryCode,
            final DialogInterface.OnClickListener listener) {
        // The wrapping click handler closes the dialog on every tap, and "which" is the row's
        // index in countries.
        return new AlertDialog.Builder(context)
                .setTitle("Select Country")
                .setAdapter(
                        new CountryArrayAdapter(
                                context,
                                countries,
                                selectedCountryIso2,
                                showsCountryCode),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null listener is allowed; the dialog still closes on a tap.
                                if (listener != null) {
                                    listener.onClick(dialog, which);
                                }
                                dialog.dismiss();
                            }
                        }
                );
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, and reads it on every count and
     * row request.
     */
    private static class CountryArrayAdapter extends BaseAdapter {
        private Context context;
        private final List<Country> countryList;
        private LayoutInflater inflater;
        private String selectedCountryIso2;
        private boolean showsCountryCode;

        public CountryArrayAdapter(Context context, final List<Country> countries, String selectedCountryIso2, boolean showsCountryCode) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.countryList = countries;
            this.context = context;
            this.selectedCountryIso2 = selectedCountryIso2;
            this.showsCountryCode = showsCountryCode;
        }

        @Override
        public int getCount() {
            return countryList.size();
        }

        @Override
        public Object getItem(int position) {
            return countryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, so it matches the index later handed to the click
            // listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            // Reuses a recycled row when the list offers one and inflates item_country only
            // otherwise. Every field below is set again on each call, so a recycled row shows no
            // stale country.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.item_country, parent, false);
            } else {
                itemView = convertView;
            }

            TextView tv_name = (TextView) itemView.findViewById(R.id.name);
            TextView tv_countryCode = (TextView) itemView.findViewById(R.id.countrycode);
            ImageView iv_flag = (ImageView) itemView.findViewById(R.id.flag);
            RadioButton rb = (RadioButton) itemView.findViewById(R.id.radiobutton);

            Country country = countryList.get(position);
            tv_name.setText(country.getName());
            // When showsCountryCode is false the prefix view is set GONE rather than emptied, so
            // it takes no space in the row.
            if (showsCountryCode) {
                tv_countryCode.setText(country.getPrefix());
                tv_countryCode.setVisibility(View.VISIBLE);
            } else {
                tv_countryCode.setVisibility(View.GONE);
            }
            iv_flag.setImageDrawable(country.getFlagDrawable(context));

            // The selection is lowercased before comparing, so "NG" and "ng" behave the same, and
            // a row is checked only when getIso2 equals that lowercase form. selectedCountryIso2
            // must be non-null, because toLowerCase runs on it for each row drawn.
            rb.setChecked(country.getIso2().equals(selectedCountryIso2.toLowerCase()));

            return itemView;
        }
    }
}
