/*
 * Shows an invite dialog with a promo-code message and two buttons that pass the invite text to an
 * SMS app or to an email chooser. Built-in title, body and invite text are used unless the passed
 * JSON carries an "invite" object, which then replaces all three. One click listener serves both
 * buttons and tells them apart by comparing view identity. It tracks the click, starts the
 * matching intent and dismisses the dialog.
 */
package com.tellenix.remit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.mychime.waveremit.app.R;
import com.tellenix.purejava.JsonUtil;

import org.json.simple.JSONObject;

public class InviteAlert {
    public void show(Activity activity, MixpanelTracker tracker, String promoCode, JSONObject invite) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.invite_alert, null);

        ImageButton textButton = (ImageButton) view.findViewById(R.id.btn_text);
        ImageButton emailButton = (ImageButton) view.findViewById(R.id.btn_email);

        String title = "Invite Friends - Give $10, Get $10";
        String body = "Share your promo code "+ promoCode + " with your friends, and they get a $10 credit on their first transfer. When they send money, you get a $10 credit on your next transfer.";
        String invite_msg = "Check out Wave for instant, ZERO fee money transfers to Africa. Use my code "+ promoCode + " to get a $10 bonus on your first transfer! Download at moneyapp.example";

        // When the "invite" key is present, all three strings are replaced. A missing title, text
        // or inviteCopy key yields an empty string rather than the built-in default.
        if (invite != null && invite.containsKey("invite")) {
            JSONObject jsonInvite = (JSONObject) invite.get("invite");
            // use invite json
            title = JsonUtil.getString(jsonInvite, "title", "");
            body = JsonUtil.getString(jsonInvite, "text", "");
            invite_msg = JsonUtil.getString(jsonInvite, "inviteCopy", "");
        }

        // Copied into a final local so the anonymous listener can read the chosen text.
        final String inviteCopy = invite_msg;
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setView(view).create();

        tracker.track("saw share screen");

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This generic event is tracked on every click, before the button-specific one.
                tracker.track("clicked send an invite");

                // code for different share button clicks
                if (view == textButton) {
                    tracker.track("clicked send sms invite");

                    Intent textIntent = new Intent(Intent.ACTION_VIEW);
                    textIntent.putExtra("sms_body", inviteCopy);
                    textIntent.setType("vnd.android-dir/mms-sms");

                    // If no installed app can handle the intent, a short alert is shown instead of
                    // letting the exception escape.
                    try {
                        activity.startActivity(textIntent);
                    } catch (ActivityNotFoundException e) {
                        new AlertDialog.Builder(activity).setTitle("Texting Is Not Set Up").setNeutralButton("OK", null).show();
                    }
                } else if (view == emailButton) {
                    tracker.track("clicked send email invite");

                    // Subject and body are percent-encoded so that spaces and symbols survive
                    // inside the mailto URI; for example, a space becomes %20.
                    String subject = Uri.encode("Check out Wave");
                    String body = Uri.encode(inviteCopy);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:?subject=" + subject + "&body=" + body));
                    try {
                        activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    } catch (ActivityNotFoundException e) {
                        new AlertDialog.Builder(activity).setTitle("Email Is Not Set Up").setNeutralButton("OK", null).show();
                    }
                }

                // Runs after either branch, so the invite dialog closes even when starting the
                // activity failed.
                dialog.dismiss();
            }
        };
        textButton.setOnClickListener(listener);
        emailButton.setOnClickListener(listener);

        dialog.show();
    }
}
