/*
 * Builds a popup from the popup_about layout and shows it centred over an anchor view. The
 * constructor inflates the layout once and keeps the context. show then wires two entries to open
 * app store detail pages through ACTION_VIEW intents, sizes the width from display metrics, and
 * hands off to showCentered.
 */
package com.belvatix.gamemaster5.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.PopupPresenter;

/**
 * A popup about the app, with links to other apps from the same makers.
 */
public class AboutPopup extends PopupPresenter {

    AboutPopup(Context context) {
        this.context = context;
        // With a null parent the layout root's own size parameters are ignored, so show sets the
        // popup size itself.
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_about, null);
    }

    public void show(View anchor) {
        // Listeners are set again on each show call and replace those set by an earlier call.
        contentView.findViewById(R.id.app_fc5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvatix.fc5")));
                } catch (ActivityNotFoundException e) {
                    // If no activity can handle the store link, the error is only logged and the
                    // tap does nothing else.
                    e.printStackTrace();
                }
            }
        });

        contentView.findViewById(R.id.app_calculator).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvatix.d20calc")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int margin = (int) (16 * metrics.density); // Show 16dp in from the sides.
        // Width is 480dp in landscape or 384dp otherwise, capped at screen width minus 16dp per
        // side; e.g. portrait at density 2 on a 720px screen gives min(768, 720 - 64) = 656px.
        int pxWidth = (int) Math.min((AppManager.isLandscape() ? 480 : 384) * metrics.density, metrics.widthPixels - margin * 2);

        // Height wraps the content.
        showCentered(anchor, pxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
