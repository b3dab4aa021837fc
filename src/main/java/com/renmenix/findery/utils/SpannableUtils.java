/*
 * Finds @mentions in a comment and makes each one bold and clickable, returning a new
 * SpannableString, or null when the comment is null.
 */
package com.renmenix.findery.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.TypedClickableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableUtils {
    public static CharSequence makeClickableUserSpannables(Context context,
                                                           Spanned commentMessage) {
        SpannableString commentSpannableMessage = null;
        if (commentMessage != null) {
            // A mention must start the text or follow a space, then runs over word characters and
            // hyphens; in "hi @ann-b!" the match is " @ann-b".
            Pattern UNPattern = Pattern.compile("(^| )@[\\w-]+");

            commentSpannableMessage = new SpannableString(commentMessage);
            Matcher MatchUN = UNPattern.matcher(commentSpannableMessage);

            while (MatchUN.find()) {
                // 905: span type for user name mentions
                TypedClickableSpan userNameSpan = new TypedClickableSpan(
                        context,
                        905,
                        MatchUN.group().trim().substring(1),
                        context.getResources().getColor(R.color.light_teal));
                // Both spans cover the whole match, including any leading space.
                commentSpannableMessage.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        MatchUN.start(),
                        MatchUN.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentSpannableMessage.setSpan(userNameSpan, MatchUN.start(), MatchUN.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return commentSpannableMessage;
    }
}
