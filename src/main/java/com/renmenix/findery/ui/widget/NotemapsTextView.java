/*
 * Text view that lists notemap titles from a Cursor as comma-separated clickable spans, using a
 * movement method set in every constructor so the spans receive taps.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.utils.SafeLinkMovementMethod;

public class NotemapsTextView extends TypefaceTextView {

	public NotemapsTextView(Context context) {
		super(context);
		setMovementMethod(SafeLinkMovementMethod.getInstance());
	}

	public NotemapsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(SafeLinkMovementMethod.getInstance());
	}

	public NotemapsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMovementMethod(SafeLinkMovementMethod.getInstance());
	}

	public void setNotemaps(Cursor notemapsCursor) {
		// Clearing first means an empty cursor leaves the view blank rather than showing the
		// previous list.
		clear();

		SpannableStringBuilder spannableNotemaps = new SpannableStringBuilder();

		NotemapCursor notemapCursor = NotemapCursor.getInstance();
		String seperator = "";

		// Iteration starts from the cursor's current position, so the caller must place it before
		// the first row to get every notemap; the cursor is left at its end and is not closed.
		while (notemapsCursor.moveToNext()) {
			String notemapTitle = notemapCursor.getTitle(notemapsCursor);
			long notemapId = notemapCursor.getId(notemapsCursor);
			SpannableString spNotemap = new SpannableString(notemapTitle);
			TypedClickableSpan clickableSpan = new TypedClickableSpan(getContext(),
					903, notemapId, getContext().getResources().getColor(
							R.color.light_teal));
			spNotemap.setSpan(clickableSpan, 0, notemapTitle.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableNotemaps.append(seperator).append(spNotemap);
			// The separator is empty for the first title and ", " after, so titles A, B, C become
			// "A, B, C" with no trailing comma.
			seperator = ", ";
		}

		setText(spannableNotemaps, TextView.BufferType.SPANNABLE);
	}

	public void clear() {
		setText(null);
	}
}
