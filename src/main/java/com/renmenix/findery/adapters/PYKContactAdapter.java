/*
 * Binds a list of phone contacts. Each row's email comes straight from the list cursor. The name
 * and photo are fetched by contact id through PhoneContactResolver, which hands back a second
 * cursor to a callback, and that callback fills the views from the holder cached by newView. The
 * adapter starts with no cursor, so rows appear only after a cursor is supplied.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.content.PhoneContactResolver;
import com.renmenix.findery.ui.cursor.PhoneContactCursor;
import com.renmenix.findery.utils.UIUtils;

import java.io.InputStream;

public class PYKContactAdapter extends CursorAdapter {
    private final AdapterViewHelper mHelper;

    public PYKContactAdapter(Context context) {
        // Starts with a null cursor, so the adapter is empty until one is swapped in.
        super(context, null);
        mHelper = new AdapterViewHelper(context);
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mHelper.newView(R.layout.item_pyk_contact, viewGroup);

        ViewHolder vh = new ViewHolder();
        vh.avatar = (ImageView) UIUtils.findViewById(view, R.id.avatar_contact);
        vh.name = (TextView) UIUtils.findViewById(view, R.id.name_contact);
        vh.email = (TextView) UIUtils.findViewById(view, R.id.email_contact);
        vh.invite = (TextView) UIUtils.findViewById(view, R.id.invite_contact);
        view.setTag(vh);
        return view;
    }

    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) view.getTag();
        // The same column reader is used for both the row cursor and the looked-up contact cursor.
        final PhoneContactCursor phoneContactCursor = PhoneContactCursor.getInstance();

        PhoneContactResolver resolver = new PhoneContactResolver(context);
        // Name and avatar are read from the lookup result, not from the row cursor. The email
        // below is set from the row cursor after the lookup has been started.
        resolver.lookupContactForContactId(phoneContactCursor.getContactId(cursor), new Function<Cursor, Void>() {
            @Override
            public Void apply(Cursor contactCursor) {
                UIUtils.setText(vh.name, phoneContactCursor.getDisplayName(contactCursor));

                // openContactPhotoInputStream returns null when the contact has no photo, and the
                // branch below then falls back to the default small avatar.
                InputStream avatarStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), phoneContactCursor.getAvatar(contactCursor));
                if (avatarStream == null) {
                    vh.avatar.setImageResource(R.drawable.avatar_small);
                } else {
                    vh.avatar.setImageBitmap(BitmapFactory.decodeStream(avatarStream));
                }

                return null;
            }
        });
        UIUtils.setText(vh.email, phoneContactCursor.getEmail(cursor));
    }

    private class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView email;
        TextView invite;
    }

}
