/*
 * Adapts a list of transaction JSON objects for a list view, using three kinds of row: an optional
 * balance row first, one row per transaction, and an optional footer last. computeLayoutFeatures
 * derives the values that all rows share and runs at construction and on each
 * notifyDataSetChanged, so getCount and the positions stay in step with the list. getItemViewType
 * maps a position to a layout id, and getView inflates that layout and fills it from the item. A
 * swipe-delete tap is reported to ItemListener, and the adapter does not change the list itself.
 */
package com.tellenix.util;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.koushikdutta.ion.Ion;
import com.mychime.waveremit.app.R;
import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

public class TransactionsAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied. After changing the list, call notifyDataSetChanged so that
     * the balances and row counts are recomputed.
     */
    private final List<JSONObject> transactions;
    final private DB db;
    private final ItemListener itemListener;
    /**
     * Adapter-wide switch; a row also needs a positive transaction id before it can be swiped.
     */
    private final boolean swipeEnabled;
    private String commissionBalanceFormatted;
    private String walletBalanceFormatted;
    /**
     * When non-null, it is returned as one extra last row; null means there is no footer.
     */
    private View footerView;
    private boolean showsIconGroup;

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; taps are handled by views inside each row, such as
        // the swipe delete button.
        return false;
    }

    public TransactionsAdapter(List<JSONObject> transactions, DB db, ItemListener itemListener, boolean swipeEnabled) {
        this.transactions = transactions;
        this.db = db;
        this.itemListener = itemListener;
        this.swipeEnabled = swipeEnabled;
        computeLayoutFeatures();
    }

    @Override
    public void notifyDataSetChanged() {
        computeLayoutFeatures();
        super.notifyDataSetChanged();
    }

    private void computeLayoutFeatures() {
        // A single transaction with an icon_uri is enough to show the icon column on every
        // transaction row.
        showsIconGroup = false;
        for (JSONObject tx : transactions) {
            if (tx.containsKey("icon_uri")) {
                showsIconGroup = true;
                break;
            }
        }
        commissionBalanceFormatted = "";
        // Takes the first transaction whose commission_balance formats to a non-empty string; if
        // none does, the value ends up "" and no commission is shown.
        for (JSONObject tx : transactions) {
            commissionBalanceFormatted = getAmount(tx, "commission_balance");
            if (!commissionBalanceFormatted.equals("")) {
                break;
            }
        }
        walletBalanceFormatted = "";
        // The same search is done for the wallet balance, under me_balance.
        for (JSONObject tx : transactions) {
            walletBalanceFormatted = getAmount(tx, "me_balance");
            if (!walletBalanceFormatted.equals("")) {
                break;
            }
        }
    }

    /**
     * Returns "" when the key or its amount is missing, which callers use to hide a view or to
     * skip the balance row. The value under key must be a JSON object holding amount and,
     * optionally, country and prefix.
     */
    private String getAmount(JSONObject item, String key) {
        JSONObject money = (JSONObject) item.get(key);
        if (money == null) { return ""; }
        BigDecimal amount = JsonUtil.getBigDecimal(money, "amount", null);
        if (amount == null) { return "";}
        String iso2 = JsonUtil.getString(money, "country", null);
        String prefix = JsonUtil.getString(money, "prefix", null);
        DecimalFormat formatter;
        if (iso2 != null) {
            CountryUtil.Country country = CountryUtil.countryWithIso2(db, iso2);
            formatter = prefix == null ? country.getAmountFormatter() : country.getAmountFormatter(prefix, prefix);
        } else {
            formatter = new DecimalFormat();
            // Without a country, a default DecimalFormat is used. Setting both prefixes to the
            // same string drops the minus sign, so with prefix "+" both 5 and -5 format as "+5".
            if (prefix != null) {
                formatter.setPositivePrefix(prefix);
                formatter.setNegativePrefix(prefix);
            }
        }
        return formatter.format(amount);
    }

    /**
     * Joins the non-null, non-empty strings with joiner; for example, (" • ", "", "Sent") gives
     * "Sent" and ("3:15 PM", "Sent") gives "3:15 PM • Sent".
     */
    private static String join(String joiner, String... list) {
        StringBuffer result = new StringBuffer();
        boolean added = false;
        for (String item : list) {
            if (item != null && !item.isEmpty()) {
                if (added) {
                    result.append(joiner);
                }
                result.append(item);
                added = true;
            }
        }
        return result.toString();
    }

    /**
     * The color may be nested as key.color, as in the money objects under "me", "them" and
     * "commission", or stored as a plain string under key. Returns null when neither gives a value
     * Color.parseColor accepts, and callers then keep the layout's own color.
     */
    private static Integer getColor(JSONObject item, String key) {
        JSONObject value = JsonUtil.getObject(item, key);
        String color = JsonUtil.getString(value, "color", null);
        if (color == null) {
            color = JsonUtil.getString(item, key, null);
        }
        try {
            return Color.parseColor(color);
        } catch (NullPointerException|StringIndexOutOfBoundsException|IllegalArgumentException e) {
            // NullPointerException is thrown if no color is given.
            // StringIndexOutOfBoundsException is thrown if the String
            //   is empty.
            // IllegalArgumentException is thrown if the color has an
            //   unsupported or unparseable value. ex) '#ggdgaa', '#1'
            return null;
        }
    }

    private static void setTextColor(TextView view, JSONObject item, String key) {
        Integer color = getColor(item, key);
        if (color != null) {
            view.setTextColor(color);
        }
    }

    private static void setBackgroundColor(View view, JSONObject item, String key) {
        Integer color = getColor(item, key);
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }

    private static String getDate(JSONObject item, String key) {
        // Expects a Long of epoch milliseconds, which is what Date(long) takes.
        Long timestamp = (Long) item.get(key);
        if (timestamp == null) {
            return "";
        } else {
            Date date = new Date(timestamp);
            long timeDiffMs = new Date().getTime() - date.getTime();
            // Timestamps less than 24 hours old, including ones in the future, show only the time,
            // and older ones only the date. For example, 3 hours ago shows a time, while 25 hours
            // ago shows a date.
            if (timeDiffMs < 1000L * 60 * 60 * 24) {
                // Show time
                return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            } else {
                // Show date
                return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
            }
        }
    }

    @Override
    public int getCount() {
        // For example, 5 transactions with a balance and no footer give 1 + 5 + 0 = 6 rows.
        return numBalanceRows() + transactions.size() + numFooterRows();
    }

    private int numBalanceRows() {
        // There is one balance row as soon as either balance is non-empty.
        if ((walletBalanceFormatted + commissionBalanceFormatted).length() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private int numFooterRows() { return footerView != null ? 1 : 0; }

    @Override
    public int getItemViewType(int position) {
        if (position < numBalanceRows()) {
            return R.layout.item_current_balance;
        } else if (position < numBalanceRows() + transactions.size()) {
            JSONObject item = getItem(position);
            if ("summary".equals(item.get("row_style"))) {
                return R.layout.item_transaction_summary;
            }
            return R.layout.item_transaction;
        } else {
            // footer
            return R.layout.progress_dialog;
        }
    }

    @Override
    public JSONObject getItem(int position) {
        // Shifts past the balance row. With a balance row, position 1 is transactions.get(0),
        // while position 0 or a footer position returns null.
        int idx = position - numBalanceRows();
        return (idx < 0 || idx >= transactions.size()) ? null : transactions.get(idx);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == R.layout.progress_dialog) {
            // The footer view is handed back as it is, without inflation.
            return footerView;
        }

        // convertView is never reused; each call inflates a fresh row, so no row keeps state from
        // another position.
        View view = LayoutInflater.from(parent.getContext()).inflate(type, parent, false);
        if (type == R.layout.item_current_balance) {
            TextView amountMe = (TextView) view.findViewById(R.id.amount_balance);
            TextView amountCommission = (TextView) view.findViewById(R.id.amount_commission);
            if (!TextUtils.isEmpty(walletBalanceFormatted)) {
                amountMe.setText(view.getResources().getString(R.string.balance_row_your_balance, walletBalanceFormatted));
                amountMe.setVisibility(View.VISIBLE);
            } else {
                amountMe.setVisibility(View.GONE);
            }
            // The full month name of today's date in the default locale, inserted into the
            // commission text.
            String currentMonth = new SimpleDateFormat("MMMM").format(new Date());
            if (commissionBalanceFormatted != null && commissionBalanceFormatted.length() > 0) {
                amountCommission.setText(view.getResources().getString(R.string.balance_row_your_commission, commissionBalanceFormatted, currentMonth));
                amountCommission.setVisibility(View.VISIBLE);
            } else {
                amountCommission.setVisibility(View.GONE);
            }
        } else if (type == R.layout.item_transaction_summary) {
            final JSONObject item = getItem(position);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView description = (TextView) view.findViewById(R.id.description);
            title.setText(JsonUtil.getString(item, "title", ""));
            // The description reads as time-or-date, then " • ", then the description, and either
            // part is dropped when empty.
            description.setText(join(" • ", getDate(item, "when_status_changed"), JsonUtil.getString(item, "description", "")));
            setBackgroundColor(view, item, "background_color");
            setTextColor(title, item, "title_color");
            setTextColor(description, item, "description_color");
        } else {

            final JSONObject item = getItem(position);
            View icon_group = view.findViewById(R.id.icon_group);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView description = (TextView) view.findViewById(R.id.description);
            ProgressBar processing_indicator_icon = (ProgressBar) view.findViewById(R.id.processing_indicator_icon);
            ProgressBar processing_indicator_description = (ProgressBar) view.findViewById(R.id.processing_indicator_description);
            TextView amountMe = (TextView) view.findViewById(R.id.me_amount);
            TextView amountThem = (TextView) view.findViewById(R.id.them_amount);
            TextView amountcommission = (TextView) view.findViewById(R.id.commission_amount);
            if (showsIconGroup) {
                icon_group.setVisibility(View.VISIBLE);
                String url = JsonUtil.getString(item, "icon_uri", null);
                if (url != null) {
                    boolean imageSet = false;
                    // Icon URLs under the fixed image path are first looked up by file name as a
                    // bundled drawable. getIdentifier returns 0 when there is none, and the image
                    // is then loaded over the network, as for any other URL.
                    if (url.startsWith("http://www.tellenix.com/img/")) {
                        String imageName = url.replace("http://www.tellenix.com/img/", "");
                        int id = parent.getResources().getIdentifier(imageName, "drawable", parent.getContext().getPackageName());
                        if (id != 0) {
                            icon.setImageDrawable(parent.getResources().getDrawable(id));
                            imageSet = true;
                        }
                    }
                    if (!imageSet) {
                        // Load image over network
                        Ion.with(icon).load(url);
                    }
                } else {
                    // Cleared so that the icon column stays empty for items without an icon_uri.
                    icon.setImageDrawable(null);
                }
            } else {
                icon_group.setVisibility(View.GONE);
            }
            title.setText(JsonUtil.getString(item, "title", ""));
            description.setText(join(" • ", getDate(item, "when_status_changed"), JsonUtil.getString(item, "description", "")));
            if (JsonUtil.getBoolean(item, "is_processing")) {
                // When the icon column is shown, the spinner takes the icon's place; otherwise the
                // spinner appears by the description.
                if (showsIconGroup) {
                    icon.setVisibility(View.GONE);
                    processing_indicator_icon.setVisibility(View.VISIBLE);
                    processing_indicator_description.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    processing_indicator_icon.setVisibility(View.GONE);
                    processing_indicator_description.setVisibility(View.VISIBLE);
                }
            } else {
                icon.setVisibility(View.VISIBLE);
                processing_indicator_icon.setVisibility(View.GONE);
                processing_indicator_description.setVisibility(View.GONE);
            }
            // The "me" amount is always shown, even when empty, while the "them" and commission
            // amounts are hidden when empty.
            amountMe.setText(getAmount(item, "me"));
            String amountThemText = getAmount(item, "them");
            amountThem.setText(amountThemText);
            if (TextUtils.isEmpty(amountThemText)) {
                amountThem.setVisibility(View.GONE);
            }
            String amountCommissionText = getAmount(item, "commission");
            amountcommission.setText(amountCommissionText);
            if (TextUtils.isEmpty(amountCommissionText)) {
                amountcommission.setVisibility(View.GONE);
            }
            setBackgroundColor(view, item, "background_color");
            setTextColor(title, item, "title_color");
            setTextColor(description, item, "description_color");
            // These keys name the money objects, so their nested color fields tint the matching
            // amounts.
            setTextColor(amountMe, item, "me");
            setTextColor(amountThem, item, "them");
            setTextColor(amountcommission, item, "commission");

            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            // Swiping is allowed only when the adapter enables it and the item's ufid decodes to a
            // "T" id above 0.
            Number txid = UFIDUtil.getTxidFromUfidNum(JsonUtil.getLong(item, "ufid", 0l));
            boolean itemSwipeEnabled = swipeEnabled && txid != null && txid.longValue() > 0;
            swipeLayout.setSwipeEnabled(itemSwipeEnabled);
            swipeLayout.setClickToClose(true);
            view.findViewById(R.id.swipe_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets this row's JSON object and decides what to do; the
                    // adapter's list is not changed here.
                    itemListener.onHideRequested(item);
                }
            });
        }
        return view;
    }

    public interface ItemListener {
        void onHideRequested(JSONObject item);
    }
}
