/*
 * Builds a centred, white, 20sp TextView for dialog messages and turns web URLs in the text into
 * links.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import com.zenberen.asteroid.asteroidtweaker.R;

public class ViewHelper {
    public static TextView getViewMessageForDialog(Context ctx, String data) {
        TextView message = new TextView(ctx);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(ctx.getResources().getColor(R.color.white));
        final SpannableString s = new SpannableString(data);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setText(s);
        message.setTextSize(20);
        // Linkify only adds URL spans; this movement method is what makes those spans react to
        // taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        return message;
    }
}
