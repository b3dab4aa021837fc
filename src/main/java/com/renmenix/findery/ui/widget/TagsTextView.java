/*
 * Shows a list of tags as one spannable text in which each tag name is drawn as a bitmap of a
 * separately styled TextView and can be clicked. setTags walks the tags once, appending each name
 * plus a space. It tracks each name's offset so the image and click spans cover exactly that name.
 * The resulting builder replaces the whole text.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.utils.ViewFactory;

import java.util.List;

public class TagsTextView extends TypefaceTextView {

    public interface OnSpanClickListener {
        public void onSpanClicked(long id);
    }

    /**
     * Pairs a tag's API id, passed to its click span, with the name that is shown.
     */
    public static class Tag {

        private long mTagApiId;
        private String mTagName;

        public Tag(long tagApiId, String tagName) {
            mTagApiId = tagApiId;
            mTagName = tagName;
        }

        public long getApiId() {
            return mTagApiId;
        }

        public String getmName() {
            return mTagName;
        }
    }

    private OnSpanClickListener mOnSpanClickListener;

    public TagsTextView(Context context) {
        super(context);
    }

    public TagsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTags(List<Tag> tags, int availableWidth) {

        // Offset in tagsSpan where the next tag name begins; it must stay equal to the builder's
        // length.
        int position = 0;
        SpannableStringBuilder tagsSpan = new SpannableStringBuilder();

        for(Tag tag : tags) {

            int start = position;
            int end = start + tag.getmName().length();

            // An empty name makes start equal end, so no spans are added, yet its separating space
            // is still appended.
            if(start < end) {

                // create span with custom background
                TextView tagView = ViewFactory.createTextViewForNoteTags(getContext(), tag.getmName(), availableWidth);
                BitmapDrawable tagDrawable = ViewFactory.convertViewToDrawable(tagView);
                tagDrawable.setBounds(0, 0, tagDrawable.getIntrinsicWidth(), tagDrawable.getIntrinsicHeight());
                ImageSpan image = new ImageSpan(tagDrawable);

                // The name text is appended before the spans are set, since setSpan needs the
                // range to exist.
                tagsSpan.append(tag.getmName());
                tagsSpan.setSpan(image, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // create span to handle click to tag
                TypedClickableSpan clickedTagSpan = new TypedClickableSpan(getContext(), 904, tag.getApiId());
                tagsSpan.setSpan(clickedTagSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tagsSpan.append(" ");
            // Example: tags cafe and bar give spans 0 to 4 and 5 to 8, with spaces at 4 and 8.
            position += tag.getmName().length() + 1;
        }

        // SPANNABLE keeps the spans attached to the text.
        setText(tagsSpan, TextView.BufferType.SPANNABLE);
    }
}
