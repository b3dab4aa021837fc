/*
 * Binds each cursor row to a private note card: a sentence naming the author and the note as bold
 * clickable links, the author's avatar with a private emblem, and the note's title, message,
 * optional image and timestamp. newView inflates the layout, caches its children in a ViewHolder
 * and attaches one shared click listener. bindView fills the holder through the NoteCursor and
 * AuthorCursor readers and stores the note and author ids as view tags, which the listener reads
 * to open note details or a profile.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.utils.UIUtils;

public class PrivateNotesAdapter extends CursorAdapter {

	private final AdapterViewHelper mHelper;
	private final FragmentActivity mContext;

	public PrivateNotesAdapter(FragmentActivity context) {
		// Starts with no cursor, so the list stays empty until one is supplied with changeCursor
		// or swapCursor.
		super(context, null);
		mHelper = new AdapterViewHelper(context);
		mContext = context;
	}



	/** {@inheritDoc} */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Listeners are attached here rather than in bindView because they do not depend on the
		// row; per-row data reaches them through tags set while binding.
		final View v = mHelper.newView(R.layout.item_news_note, parent);
		final ViewHolder vh = new ViewHolder();

		vh.actor_avatar = (ImageView) UIUtils.findViewById(v, R.id.image_part_avatar_emblem_avatar);
		vh.actor_avatar.setOnClickListener(mClickListener);
		vh.actor_emblem = (ImageView) UIUtils.findViewById(v, R.id.image_part_avatar_emblem_emblem);
		vh.actor_message = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_actor);
		vh.note_title = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_title);
		vh.note_message = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_message);
		vh.note_image = (ImageView) UIUtils.findViewById(v, R.id.image_item_notes_image);
		vh.note_timestamp = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_timestamp);
		vh.note_header = UIUtils.findViewById(v, R.id.news_note_card_header);
		vh.note_container = UIUtils.findViewById(v, R.id.container_item_news_note);
		vh.note_container.setOnClickListener(mClickListener);

		v.setTag(vh);

		return v;
	}



	/** {@inheritDoc} */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder vh = (ViewHolder) view.getTag();

		populateActor(vh, cursor);
		populateNoteCard(vh, cursor);
	}


	private void populateActor(ViewHolder vh, Cursor cursor) {
		final NoteCursor note = NoteCursor.getInstance();
		final AuthorCursor author = AuthorCursor.getInstance();

		// Shows the you_caps string when the signed-in user wrote the note and the username
		// otherwise; the signed-in check short-circuits, so isCurrent is only asked when someone
		// is signed in.
		final String authorName = (CurrentUser.signedIn() && CurrentUser.isCurrent(author.getId(cursor))) ?
				mContext.getString(R.string.you_caps) :
				author.getUserName(cursor);

		// 901 and 902 are the clickable span types for the author and the note links
		final SpannableString authorSpan = makeSpannable(authorName, author.getId(cursor), 901, R.color.black, 10);
		// The note title gets a limit of 25 for UIUtils.truncate and the author name only 10, so
		// the title keeps more of its text in the sentence.
		final SpannableString noteSpan = makeSpannable(note.getTitle(cursor), note.getId(cursor), 902, R.color.black, 25);
		final CharSequence message = UIUtils.insertSpannables(mContext, R.string.format_news_someone_left_note, authorSpan, noteSpan);
		UIUtils.setSpannable(vh.actor_message, message);

		loadAvatarImage(vh.actor_avatar, author.getAvatarUri(cursor));

		vh.actor_avatar.setTag(author.getId(cursor));
		// Every row gets the private emblem, so setEmblem always takes its visible branch here.
		setEmblem(vh.actor_emblem, R.drawable.ic_private);
	}

	private void populateNoteCard(ViewHolder vh, Cursor cursor) {
		final NoteCursor note = NoteCursor.getInstance();

		UIUtils.setText(vh.note_title, note.getTitle(cursor));
		// An empty or null message falls back to the title, so the message line is never blank
		// when a title exists.
		UIUtils.setText(vh.note_message, TextUtils.isEmpty(note.getMessage(cursor)) ? note.getTitle(cursor) : note.getMessage(cursor).toString());
		loadNoteImage(vh.note_image, note, cursor);
		UIUtils.setTimestamp(mContext, vh.note_timestamp, note.getCreatedAt(cursor));

		vh.note_header.setVisibility(View.GONE);

		vh.note_container.setTag(note.getId(cursor));
	}

	/**
	 * Notes with external media show their thumbnail and all others their own image, and in both
	 * branches the view is hidden when the URI is null. Visibility is set in every branch because
	 * a recycled view may still be visible from its previous row.
	 */
	private void loadNoteImage(ImageView v, NoteCursor noteCursor, Cursor cursor) {
		if (noteCursor.getHasExternalMedia(cursor)) {
			if (noteCursor.getThumbnailUri(cursor) != null) {
				v.setVisibility(View.VISIBLE);
				mHelper.loadImage(v, noteCursor.getThumbnailUri(cursor));
			} else {
				v.setVisibility(View.GONE);
			}
		} else {
			if (noteCursor.getImageUri(cursor) != null) {
				v.setVisibility(View.VISIBLE);
				mHelper.loadImage(v, noteCursor.getImageUri(cursor));
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null text becomes a single space so the spans cover at least one character, and any
	 * other text is truncated to the given length. With a null apiId the string comes back plain,
	 * neither bold nor clickable. Otherwise the bold and click spans cover the whole string, for
	 * example positions 0 to 4 of a four-character name.
	 */
	private SpannableString makeSpannable(String src, Long apiId, int spanType, int color, int length) {
		final String s = !TextUtils.isEmpty(src) ?
				UIUtils.truncate(mContext, src, length, R.string.format_news_name_truncate) :
				" ";
		final SpannableString spannable = new SpannableString(s);
		if (apiId != null) {
			final TypedClickableSpan clickableSpan = new TypedClickableSpan(mContext, spanType, apiId, color);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(clickableSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private void loadAvatarImage(ImageView v, Uri uri) {
		final AdapterViewHelper helper = new AdapterViewHelper(mContext);
		helper.loadAvatarImage(v, uri, R.dimen.note_list_item_avatar_image);
	}

	private void setEmblem(ImageView emblemView, int resId) {
		if (resId > 0) {
			emblemView.setVisibility(View.VISIBLE);
			emblemView.setImageResource(resId);
		} else {
			emblemView.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves every row: it tells avatar from card by view id and takes the target id
	 * from the tag that bindView wrote. Clicks on any other id are ignored.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.container_item_news_note:
					final long noteId = (long) view.getTag();
					Interactions.startNoteDetailsFromPrivate(mContext, noteId);
					break;
				case R.id.image_part_avatar_emblem_avatar:
					final long userId = (long) view.getTag();
					Interactions.startProfileActivity(mContext, userId);
					break;
			}
		}
	};



	private static class ViewHolder {
		ImageView actor_avatar, actor_emblem, note_image;
		TextView actor_message, note_title, note_message, note_timestamp;
		View note_container, note_header;
	}
}
