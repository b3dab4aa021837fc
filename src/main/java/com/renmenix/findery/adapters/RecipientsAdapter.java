/*
 * Lists recipient suggestions, each row showing an avatar and a username. When no suggestions are
 * held but a recipient has been selected, the list shows that one recipient instead, and getCount
 * and getItem test the same condition so they always agree. Each setter replaces its state and
 * calls notifyDataSetChanged so the list redraws.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.RecipientItem;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class RecipientsAdapter extends BaseAdapter implements ListAdapter {

	/** Helper for new item construction and image cache access, */
	private final AdapterViewHelper mHelper;

	/** The recipients adapter's source data list. */
	private List<RecipientItem> mSuggestedRecipients;

	/** Recipient chosen to be the actual recipient. */
	private RecipientItem mSelectedRecipient;

	public RecipientsAdapter(Context context) {
		mHelper = new AdapterViewHelper(context);
		mSuggestedRecipients = new ArrayList<>();
	}

	@Override
	public int getCount() {
		// For example, zero suggestions plus a selection give a count of 1 and getItem(0) returns
		// the selection, while three suggestions give 3 whatever is selected.
		if (mSelectedRecipient != null && mSuggestedRecipients.isEmpty()) {
			return 1;
		} else {
			return mSuggestedRecipients.size();
		}
	}

	@Override
	public RecipientItem getItem(int position) {
		if (mSelectedRecipient != null && mSuggestedRecipients.isEmpty()) {
			return mSelectedRecipient;
		} else {
			return mSuggestedRecipients.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list contents change.
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		if (convertView == null) {
			convertView = mHelper.newView(R.layout.item_recipient, parent);
			vh = new ViewHolder();

			vh.avatar = (ImageView)UIUtils.findViewById(convertView, R.id.recipient_avatar);
			vh.name = (TextView)UIUtils.findViewById(convertView, R.id.recipient_name);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final RecipientItem recipient = getItem(position);
		ImageUtils.loadAvatarImage(vh.avatar, recipient.recipientAvatarUri, R.dimen.avatar_size);
		UIUtils.setText(vh.name, recipient.recipientUsername);

		return convertView;
	}

	public void setSuggestedRecipients(List<RecipientItem> suggestedRecipients) {
		mSuggestedRecipients = suggestedRecipients;
		notifyDataSetChanged();
	}

	/**
	 * Assigns a fresh list rather than emptying the old one, so a list handed to
	 * setSuggestedRecipients is left intact. A selected recipient stays set, so the count drops to
	 * 1 rather than 0.
	 */
	public void clear() {
		mSuggestedRecipients = new ArrayList<>();
		notifyDataSetChanged();
	}

	public void setSelectedRecipient(RecipientItem author) {
		mSelectedRecipient = author;
		notifyDataSetChanged();
	}



	/** Static view holder class for better view load performance. */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
	}
}
