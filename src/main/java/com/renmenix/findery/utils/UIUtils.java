/*
 * Static helpers that set text, spans, visibility and click listeners on views, format distances,
 * timestamps and addresses, and map weather icon names to drawables. No method keeps state: each
 * acts only on the view or object it is given, so they can be called in any order. Several return
 * nothing and hide or show the view as a side effect, so a view reused for another item gets its
 * visibility set again on every call.
 */
package com.renmenix.findery.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.renmenix.findery.R;
import com.renmenix.findery.ui.URLImageParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Small view helpers shared by activities, fragments and adapters.
 */
public class UIUtils {

    /**
     * Returns null when the view is not found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View root, int id) {
        // The cast is unchecked and erased, so asking for the wrong view type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Throws ClassCastException if v is not a TextView.
     */
    public static void setText(View v, CharSequence text) {
        ((TextView) v).setText(text);
    }

    /**
     * Empty text hides the view.
     */
    public static void setTextWithVisibility(View v, String text) {
        // TextUtils.isEmpty treats null and the empty string alike, and both hide the view without
        // clearing its earlier text.
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.GONE);
        } else {
            setText(v, text);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the text and lets its clickable spans take taps.
     */
    public static void setSpannable(TextView v, CharSequence text) {
        v.setText(text);
        // Without a movement method, ClickableSpans are drawn but do not respond to taps.
        v.setMovementMethod(SafeLinkMovementMethod.getInstance());
    }

    /**
     * Fills the ^1, ^2 … placeholders of a string resource, keeping the spans of the arguments.
     */
    public static CharSequence insertSpannables(Context ctx, int formatResId, CharSequence... args) {
        // For a resource "^1 liked ^2" with a bold name and a linked title, the result keeps both
        // spans, which getString formatting would flatten to plain text.
        return TextUtils.expandTemplate(ctx.getText(formatResId), args);
    }

    public static String truncate(Context ctx, String src, int maxLength, int formatResId) {
        // Strings up to maxLength come back unchanged. Longer ones keep their first maxLength
        // characters and are placed in the format resource. For example, maxLength 5 turns
        // "Barcelona" into the format filled with "Barce", so the result can be longer than
        // maxLength.
        return src.length() <= maxLength ? src : ctx.getString(formatResId, src.substring(0, maxLength));
    }

    public static void setTimestamp(Context ctx, TextView v, Date date) {
        // The span is measured from now with minute resolution, so times less than a minute away
        // are shown in minutes, not seconds.
        v.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * A negative distance means unknown: the view is hidden, or only emptied.
     */
    public static void setDistance(Context ctx, TextView v, float kilometers, boolean hideUnknown) {
        // Zero counts as a known distance and is formatted. Only negative values take the unknown
        // path.
        if (kilometers < 0) {
            // The text is cleared even when the view stays visible, so a reused view does not keep
            // an earlier distance.
            v.setText("");
            if (hideUnknown) {
                v.setVisibility(View.GONE);
            }
        } else {
            v.setText(Localization.formatDistance(ctx, kilometers));
            // Visibility is set back explicitly because an earlier unknown distance may have
            // hidden the view.
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All address lines on one line, separated by commas.
     */
    public static String formatAddress(Context ctx, Address address) {
        List<String> lines = new ArrayList<String>();
        // The bound is inclusive because getMaxAddressLineIndex is the last index. It is -1 when
        // there are no lines, which gives an empty string. Lines "1 Main St" and "Springfield"
        // give "1 Main St, Springfield".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        return TextUtils.join(", ", lines);
    }

    public static void setHtmlWithImages(TextView v, String html, ImageViewAware imageViewAware) {
        // Image tags are resolved by URLImageParser through the given ImageViewAware. No tag
        // handler is passed, so Html drops tags it does not know.
        v.setText(Html.fromHtml(html, new URLImageParser(imageViewAware), null));
    }

    public static void setHtmlWithClickableLinks(TextView v, String html) {
        v.setText(Html.fromHtml(html));
        // Anchor tags become URLSpans, which need the movement method to be tappable.
        v.setMovementMethod(SafeLinkMovementMethod.getInstance());
    }

    /**
     * Shows the content child again; null is ignored.
     */
    public static void hideContextualActions(ViewSwitcher switcher) {
        // Child 0 is the content. Any other index counts as contextual actions being shown.
        if (switcher != null && switcher.getDisplayedChild() != 0) {
            switcher.setDisplayedChild(0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's token still identifies the window, so the
        // keyboard can still be hidden.
        View v = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Safe for null dialogs and for dialogs that were never shown.
     */
    public static void dismissDialogFragment(DialogFragment dialog) {
        // isAdded is false for a dialog never shown or already removed. dismissAllowingStateLoss
        // lets this run after the state has been saved without throwing.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void changeVisibility(View root, int id, int visibility) {
        // Throws NullPointerException if no view with this id lies under root.
        root.findViewById(id).setVisibility(visibility);
    }

    public static void setOnClickListener(View root, Integer[] ids, View.OnClickListener listener) {
        // Each Integer is unboxed for findViewById, so a null entry or an id with no view under
        // root throws.
        for (Integer id : ids) {
            root.findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Maps a forecast icon name to its drawable, or 0 when unknown.
     */
    public static int lookupWeatherIcon(String icon) {
        // Names are compared case-sensitively. Null or any unlisted name yields 0, which callers
        // must treat as no icon.
        if ("clear-day".equals(icon)) {
            return R.drawable.ic_weather_clear_day;
        } else if ("clear-night".equals(icon)) {
            return R.drawable.ic_weather_clear_night;
        } else if ("rain".equals(icon) || "sleet".equals(icon)) {
            return R.drawable.ic_weather_rain;
        } else if ("snow".equals(icon)) {
            return R.drawable.ic_weather_snow;
        } else if ("cloudy".equals(icon) || "fog".equals(icon) || "wind".equals(icon)) {
            return R.drawable.ic_weather_cloudy;
        } else if ("partly-cloudy-day".equals(icon) || "partly-cloudy-night".equals(icon)) {
            return R.drawable.ic_weather_partly_cloudy;
        }
        return 0;
    }
}
