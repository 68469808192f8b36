/*
 * Builds and shows two kinds of modal popup from one shared notification_popup layout, on the UI
 * thread of the activity AppController reports as running. Both methods take the same path: check
 * for a running activity, post a Runnable to its UI thread, check again, build a Dialog, fill the
 * title, icon glyph, description and buttons, apply typefaces from assets, wire click listeners
 * and show it. The class keeps no fields of its own. Its only shared state is AppController's
 * running-activity reference, which About, for one, sets in onResume and clears in onPause.
 */
package me.ralrarex.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import me.ralrarex.application.AppController;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.WebBrowser;

/**
 * Shows popups on whatever activity AppController currently registers as running. Each method
 * reads that activity again at every use; with none registered, at the call or when the UI-thread
 * post runs, the popup is skipped.
 */
public class PopupCenter {

    /**
     * Shows a single-button notice that cannot be cancelled. It can be called from a background
     * thread, because all view work is posted to the UI thread.
     */
    public void showMessagePopup (final String title, final String msg) {

        // This activity is used only to post the Runnable. Inside run() the running activity is
        // read again, since by then it may have changed or been cleared.
        Activity activity = AppController.getRunningActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The activity may have paused before this post ran.
                if (AppController.getRunningActivity() == null)
                    return;

                final Dialog dialog = new Dialog(AppController.getRunningActivity());
                // The title-less feature has to be requested before setContentView, because
                // Android rejects window features requested after content is added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.notification_popup);
                // With setCancelable(false), back-press and outside touches do nothing, so btn01
                // is the only way to close this popup.
                dialog.setCancelable(false);

                TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                TextView txtIcon = dialog.findViewById(R.id.txtIcon);
                TextView txtDescription = dialog.findViewById(R.id.txtDescription);
                TextView btn01 = dialog.findViewById(R.id.btn01);
                TextView btn02 = dialog.findViewById(R.id.btn02);

                txtTitle.setText(title);
                txtDescription.setText(msg);

                // txtIcon's text is a glyph drawn with the icon typeface applied below, so its
                // string and typeface have to change together.
                txtIcon.setText(AppController.getRunningActivity().getString(R.string.MessageIcon));
                txtIcon.setTextColor(ContextCompat.getColor(AppController.getRunningActivity().getBaseContext(), R.color.colorAccent));


                btn01.setText(AppController.getRunningActivity().getString(R.string.Ok));

                btn01.setTextColor(ContextCompat.getColor(AppController.getRunningActivity().getBaseContext(), R.color.colorAccent));

                // The shared layout always has btn02. GONE hides it and also removes its space,
                // leaving only btn01.
                btn02.setVisibility(View.GONE);

                // Every popup loads its typefaces from assets again; nothing is cached between
                // calls.
                Typeface immediateFontRegular = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "IRANSansMobile.ttf");
                Typeface iconFont = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "narenjapp.ttf");
                Typeface immediateFontLight = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "IRANSansMobile_Light.ttf");
                Typeface immediateFontMedium = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "IRANSansMobile_Medium.ttf");

                txtTitle.setTypeface(immediateFontMedium);
                txtIcon.setTypeface(iconFont);
                txtDescription.setTypeface(immediateFontLight);
                btn01.setTypeface(immediateFontRegular);
                btn02.setTypeface(immediateFontRegular);

                btn01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * Shows a cancelable two-button popup. btn01 opens url in the in-app WebBrowser activity and
     * btn02 only closes it. url is stored as given under the "url" extra.
     */
    public void showEventPopup (final String title, final String msg, final String url) {

        Activity activity = AppController.getRunningActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (AppController.getRunningActivity() == null)
                    return;

                final Dialog dialog = new Dialog(AppController.getRunningActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.notification_popup);
                // Unlike the message popup, back-press and outside touches also close this one.
                dialog.setCancelable(true);

                TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                TextView txtIcon = dialog.findViewById(R.id.txtIcon);
                TextView txtDescription = dialog.findViewById(R.id.txtDescription);
                TextView btn01 = dialog.findViewById(R.id.btn01);
                TextView btn02 = dialog.findViewById(R.id.btn02);

                txtTitle.setText(title);
                txtDescription.setText(msg);
                txtIcon.setText(AppController.getRunningActivity().getString(R.string.EventIcon));

                // The eventIconColor tint and the event glyph are what tell this popup apart
                // visually from the message popup built on the same layout.
                txtIcon.setTextColor(ContextCompat.getColor(AppController.getRunningActivity().getBaseContext(), R.color.eventIconColor));


                btn01.setText(AppController.getRunningActivity().getString(R.string.MoreInfo));
                btn02.setText(AppController.getRunningActivity().getString(R.string.Ok));


                btn01.setTextColor(ContextCompat.getColor(AppController.getRunningActivity().getBaseContext(), R.color.colorAccent));
                btn02.setTextColor(ContextCompat.getColor(AppController.getRunningActivity().getBaseContext(), R.color.colorAccent));

                Typeface immediateFontRegular = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "IRANSansMobile.ttf");
                Typeface iconFont = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "narenjapp.ttf");
                Typeface immediateFontLight = Typeface.createFromAsset(AppController.getRunningActivity().getAssets(), "IRANSansMobile_Light.ttf");


                // The title uses the regular weight here, where the message popup uses medium.
                txtTitle.setTypeface(immediateFontRegular);
                txtIcon.setTypeface(iconFont);
                txtDescription.setTypeface(immediateFontLight);
                btn01.setTypeface(immediateFontRegular);
                btn02.setTypeface(immediateFontRegular);

                btn01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The running activity is read at click time, not when the dialog was
                        // built, so the browser starts from whichever activity is registered when
                        // the button is pressed.
                        Intent browserIntent = new Intent(AppController.getRunningActivity(), WebBrowser.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        // The browser title comes from a fixed string resource, not from the
                        // popup's title argument.
                        bundle.putString("title", AppController.getRunningActivity().getString(R.string.ActivityEvents));
                        browserIntent.putExtras(bundle);
                        // FLAG_ACTIVITY_NEW_TASK lets WebBrowser start in a task matching its
                        // affinity rather than being stacked onto the caller.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getRunningActivity().startActivity(browserIntent);


                        dialog.dismiss();


                    }
                });

                btn02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });


                dialog.show();
            }
        });

    }

}
