/*
 * Text view showing two strings from layout attributes, each in its own foreground colour, as one
 * spannable line built when the view is inflated.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renmenix.findery.R;

public class MultiColouredTwoPartsTextView extends TypefaceTextView {
	private int mFirstColor, mSecondColor;
	private String mFirstText, mSecondText;

	/**
	 * This constructor reads no attributes, so the view starts without the two-part text.
	 */
	public MultiColouredTwoPartsTextView(Context context) {
		super(context);
	}

	public MultiColouredTwoPartsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		makeAttrs(attrs);
	}

	public MultiColouredTwoPartsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		makeAttrs(attrs);
	}

	public void makeAttrs(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.MultiColouredTwoPartsTextView, 0, 0);

		try {
			// Attributes are read by index into the styleable array: 0 and 1 are the texts, 2 and
			// 3 the colours; a missing one falls back to black or the empty_string resource.
			mFirstColor = getContext().getResources().getColor(
					a.getResourceId(2, R.color.black));
			mSecondColor = getContext().getResources().getColor(
					a.getResourceId(3, R.color.black));
			mFirstText = getContext().getString(
					a.getResourceId(0, R.string.empty_string));
			mSecondText = getContext().getString(
					a.getResourceId(1, R.string.empty_string));
		} finally {
			// Recycling in finally returns the TypedArray even if a resource lookup throws.
			a.recycle();
		}

		SpannableStringBuilder colorizedLine = new SpannableStringBuilder();
		ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(mFirstColor);
		ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(mSecondColor);
		colorizedLine.append(mFirstText);
		colorizedLine.setSpan(foregroundColorSpan1, 0, mFirstText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		colorizedLine.append(mSecondText);
		// The second span runs from the end of the first text to the end of the line: "Hi " and
		// "there" give spans 0-3 and 3-8.
		colorizedLine.setSpan(foregroundColorSpan2, mFirstText.length(), colorizedLine.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(colorizedLine, TextView.BufferType.SPANNABLE);
	}
}
