/*
 * Static helpers for transfer totals and promo credits, plus the promo-code dialog that
 * TransactionConfirmationAlert opens. getPromoSum counts promotions until submitTransaction sets
 * their tx_id, and getVolumeSince adds up send amounts of confirmed, uncancelled transfers.
 * buildPromoCodeDialog hands its text field to a PromoCodeDialogListener when the user taps Done.
 */
package com.tellenix.remit.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.json.simple.JSONObject;

public class TransactionUtil {
    // Return the sum of all promos if they have not been applied to a transaction
    public static BigDecimal getPromoSum(DB db) {
        DB.Table promos = db.tableWithName("promotions");
        BigDecimal sum = BigDecimal.ZERO;
        for (Object _promo : promos.contents()) {
            JSONObject promo = (JSONObject)_promo;
            // A promo stops counting once submitTransaction gives it the tx_id of the transfer
            // that used it.
            if (promo.get("tx_id") == null) {
                sum = sum.add(JsonUtil.getBigDecimal(promo, "amount", 0.00));
            }
        }
        return sum;
    }

    // Return the sum of non-cancelled transactions created on or after minDate.
    public static BigDecimal getVolumeSince(DB db, Date minDate) {
        DB.Table txs = db.tableWithName("transactions");
        BigDecimal sum = BigDecimal.ZERO;
        for (Object _tx : txs.contents()) {
            JSONObject tx = (JSONObject) _tx;
            // Only rows with a server tx_id and a creation time are counted, and both the
            // cancelled flag and the refunded status exclude a row.
            if (tx.containsKey("tx_id") && tx.containsKey("when_created") && !JsonUtil.getBoolean(tx, "is_cancelled") && !"Cancelled and refunded".equals(tx.get("status"))) {
                // when_created is read as milliseconds since the epoch.
                Date date = new Date(JsonUtil.getLong(tx, "when_created", 0L));
                // The bound is inclusive, so a transfer made exactly at minDate counts.
                if (date.compareTo(minDate) >= 0) {
                    sum = sum.add(JsonUtil.getBigDecimal(tx, "send_amount", 0.0));
                }
            }
        }
        return sum;
    }

    /**
     * A fixed value of one, whatever the user or data.
     */
    public static BigDecimal getPromoThreshold() {
        return BigDecimal.ONE;
    }

    /**
     * No user row gives false and a user with no limits object gives true; otherwise a daily limit
     * up to 1000 can still rise, so 1000 gives true and 1001 false, and a missing day value reads
     * as 0 and gives true.
     */
    public static boolean limitsCanRaise(DB db) {
        JSONObject user = db.tableWithName("users").one();
        if (user == null) {
            return false;
        }
        JSONObject userLimits = (JSONObject) user.get("limits");
        if (userLimits == null) {
            return true;
        }
        return JsonUtil.getLong(userLimits, "day", 0) <= 1000;
    }

    public static AlertDialog buildPromoCodeDialog(Context context, String message,
                                             final PromoCodeDialogListener onSubmit) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();

        FrameLayout container = new FrameLayout(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Converts 12 dp to pixels for this screen, for example 24 px at a density of 2.0.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        params.setMargins(marginPx, 0, marginPx, 0);

        editText.setLayoutParams(params);
        container.addView(editText);

        // The visible-password variation shows the typed code as plain characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setFocusableInTouchMode(true);

        AlertDialog promoDialog = new AlertDialog.Builder(context)
                .setTitle("Enter Promo Code")
                .setMessage(message)
                .setView(container)
                .setNeutralButton("Cancel", null)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    // Passes the field itself so the listener reads whatever text is there when
                    // Done is tapped.
                    public void onClick(DialogInterface dialog, int which) {
                        onSubmit.onSubmit(editText);
                    }
                }).create();
        // Asks for the soft keyboard to open as soon as the dialog takes focus.
        promoDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return promoDialog;
    }

    /**
     * Gets the dialog's text field when the user taps Done; Cancel never calls it.
     */
    public interface PromoCodeDialogListener {
        public void onSubmit(EditText editText);
    }
}
