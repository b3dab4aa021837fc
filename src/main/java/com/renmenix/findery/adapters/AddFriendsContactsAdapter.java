package com.renmenix.findery.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

/**
 * Custom CursorAdapter for listing phone contacts and matching them against a list of friends.
 */
public class AddFriendsContactsAdapter extends CursorAdapter {

    /**
     * Kept for the click handlers, which run outside bindView and need a context to start
     * activities and query contacts.
     */
    private Context mContext;
    protected final AdapterViewHelper mHelper;
    /**
     * Starts empty, so until updateFriendsList is called no contact matches and every contact with
     * an email shows the invite label.
     */
    private ArrayList<SocialAccountFriend> mFriends = Lists.newArrayList();
    private ApiServiceClient mClient;

    /**
     * Constructor for AddFriendsContactsAdapter.
     *
     * @param context context
     * @param c       result set to populate the adapter with
     */
    public AddFriendsContactsAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mClient = new ApiServiceClient(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // new view, new holder
        final View v = mHelper.newView(R.layout.item_add_friends_contacts, parent);

        // The holder is built once per inflated row, and the listeners are attached here rather
        // than in bindView; bindView only changes tags and visibility.
        if (v != null) {
            final ViewHolder holder = new ViewHolder();
            // get contacts info
            holder.avatar = (ImageView)
                    UIUtils.findViewById(v, R.id.image_item_add_friends_contacts_avatar);
            holder.displayName = (TextView)
                    UIUtils.findViewById(v, R.id.label_item_add_friends_contacts_name);
            holder.email = (TextView)
                    UIUtils.findViewById(v, R.id.label_item_add_friends_contacts_email);

            // configure buttons
            holder.follow = UIUtils.findViewById(v, R.id.button_item_add_friends_contacts_follow);
            holder.following = UIUtils.findViewById(v, R.id.button_item_add_friends_contacts_following);
            holder.invite = UIUtils.findViewById(v, R.id.label_item_add_friends_contacts_invite);

            holder.follow.setOnClickListener(mOnButtonClickListener);
            holder.following.setOnClickListener(mOnButtonClickListener);
            holder.invite.setOnClickListener(mOnButtonClickListener);
            holder.avatar.setOnClickListener(mOnButtonClickListener);

            v.setTag(holder);
        }

        return v;
    }

    /**
     * Every branch sets the visibility of all the buttons because recycled rows keep the state of
     * the last contact bound to them.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // check cursor
        if (cursor != null) {

            ViewHolder holder = (ViewHolder) view.getTag();

            // set display name text from contact info
            String account = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.Data.DISPLAY_NAME));
            holder.displayName.setText(account);

            // look up the contact's email
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // This runs a content provider query for every bound row on the UI thread, so
            // scrolling cost grows with the contact count.
            String email = getEmail(id);

            // get email and determine action (follow, following, or invite)
            if (!TextUtils.isEmpty(email)) {

                // check whether the email belongs to a known friend
                int pos = emailAvailable(email);
                // The position is stored in the button tags so a click can update the same friend
                // entry; it stays correct only until mFriends is replaced.
                if (pos >= 0) {
                    // found! check following status
                    SocialAccountFriend user = mFriends.get(pos);
                    holder.email.setText(user.username);
                    holder.email.setVisibility(View.VISIBLE);

                    // configure follow or following button
                    if (user.isFollowing) {
                        holder.following.setVisibility(View.VISIBLE);
                        holder.follow.setVisibility(View.INVISIBLE);
                    } else {
                        holder.follow.setVisibility(View.VISIBLE);
                        holder.following.setVisibility(View.INVISIBLE);
                    }

                    // update avatar image
                    mHelper.loadAvatarImage(
                            holder.avatar, user.avatar, R.dimen.avatar_size);

                    holder.invite.setVisibility(View.INVISIBLE);
                    // The avatar tag is read back as a Long in onClick, so apiId must be a long,
                    // or boxed to Long.
                    holder.avatar.setTag(user.apiId);
                    // Each button holds the id, its opposite button, and the list position, so a
                    // click can swap the two buttons without going back to the holder.
                    holder.follow.setTag(R.integer.add_friends_id_tag, user.apiId);
                    holder.follow.setTag(R.integer.add_friends_view_tag, holder.following);
                    holder.follow.setTag(R.integer.add_friends_position_tag, pos);
                    holder.following.setTag(R.integer.add_friends_id_tag, user.apiId);
                    holder.following.setTag(R.integer.add_friends_view_tag, holder.follow);
                    holder.following.setTag(R.integer.add_friends_position_tag, pos);
                } else {
                    // not found? show invite button
                    holder.email.setText(email);
                    holder.email.setVisibility(View.VISIBLE);
                    holder.follow.setVisibility(View.INVISIBLE);
                    holder.following.setVisibility(View.INVISIBLE);
                    // The image is reset because a recycled row may still show the avatar of a
                    // matched friend.
                    holder.avatar.setImageResource(R.drawable.avatar_small);
                    holder.avatar.setTag(null);
                    holder.invite.setVisibility(View.VISIBLE);
                    // Only the invite label gets the email tag; startEmailApp does nothing when
                    // that tag is absent.
                    holder.invite.setTag(R.integer.add_friends_email_tag, email);
                }

            } else {
                // not a valid email go into problem state
                holder.email.setVisibility(View.INVISIBLE);
                holder.follow.setVisibility(View.INVISIBLE);
                holder.following.setVisibility(View.INVISIBLE);
                holder.avatar.setImageResource(R.drawable.avatar_small);
                holder.avatar.setTag(null);
                holder.invite.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Replaces the list of friends the contacts are matched against and redraws the list.
     *
     * @param friends list of social account friends
     */
    public void updateFriendsList(ArrayList<SocialAccountFriend> friends) {
        // The list is kept by reference, not copied, so the caller's list is the one that follow
        // and unfollow clicks change.
        mFriends = friends;
        notifyDataSetChanged();
    }

    /**
     * {@link android.view.View.OnClickListener} interface used to handle the following/follow
     * button, the invite label and the avatar image click behavior.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // start profile activity for this user from thumbnail image
                case R.id.image_item_add_friends_contacts_avatar:
                    if (view.getTag() != null) {
                        long id = (Long) view.getTag();
                        Interactions.startProfileActivity(mContext, id);
                    }
                    break;

                // send follow request to server and update button visibility
                case R.id.button_item_add_friends_contacts_follow:
                    // Rows without a matched friend have no id tag, so clicks on those hidden
                    // buttons are ignored.
                    if (view.getTag(R.integer.add_friends_id_tag) != null)
                        handleFollow(view);
                    break;

                // send unfollow request to server and update button visibility
                case R.id.button_item_add_friends_contacts_following:
                    if (view.getTag(R.integer.add_friends_id_tag) != null)
                        handleFollowing(view);
                    break;

                case R.id.label_item_add_friends_contacts_invite:
                    startEmailApp(view);
                    break;
            }
        }
    };

    /**
     * Checks the list of friends for a matching email and returns its position in the list,
     * or -1 if the email address is not found.
     *
     * @param email email address to look for
     * @return position in the list of friends, or -1
     */
    private int emailAvailable(String email) {

        // The first match in list order wins, and the comparison is exact, so case differences do
        // not match.
        int rv = -1;

        for (int i = 0; i < mFriends.size(); i++) {

            SocialAccountFriend saf = mFriends.get(i);
            if (email.equals(saf.email)) {
                rv = i;
                break;
            }
        }

        return rv;
    }

    /**
     * Looks up the email address of a contact by its id through the contacts content provider.
     *
     * @param id contact id to look up the email address for
     * @return the last email address found, or null if there is none
     */
    private String getEmail(String id) {

        String retVal = null;

        // get email cursor based on current cursor id
        ContentResolver cr = mContext.getContentResolver();
        // This assumes query returns non-null; a null cursor would throw at moveToNext.
        Cursor cursor = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null
        );

        // iterate through all rows, keeping the last address
        while (cursor.moveToNext()) {
            retVal = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA));
        }

        cursor.close();
        return retVal;
    }

    /**
     * Performs the key actions for following a valid user from the contact info found for
     * a user's phone.  The view must contain valid tags to find the information from the user ID
     * (api ID pushed to the server), or the view positive and negative image buttons.
     *
     * @param v view containing the tag information
     */
    private void handleFollow(View v) {

        // finds the view information for follow
        final long id = (Long) v.getTag(R.integer.add_friends_id_tag);
        View following = (View) v.getTag(R.integer.add_friends_view_tag);
        // The UI and the cached friend state change right away, before the token is acquired or
        // the server answers.
        v.setVisibility(View.INVISIBLE);
        following.setVisibility(View.VISIBLE);
        mFriends.get((Integer) v.getTag(R.integer.add_friends_position_tag)).isFollowing = true;

        // sends requests to server with token
        CurrentUser.acquireTokenInteractivelyForCurrent(
                mContext, new CurrentUser.IAsCurrentUser() {

                    @Override
                    public void active(long apiId, String token) {

                        // target is not the current user
                        if (!CurrentUser.isCurrent(id))
                            mClient.follow(id);
                    }
                });
    }

    /**
     * Performs the key actions for unfollowing a valid user from the contact info found for
     * a user's phone.  The view must contain valid tags to find the information from the user ID
     * (api ID pushed to the server), or the view positive and negative image buttons.
     *
     * @param v view containing the tag information
     */
    private void handleFollowing(View v) {

        // finds the view information for unfollow
        final long id = (Long) v.getTag(R.integer.add_friends_id_tag);
        View follow = (View) v.getTag(R.integer.add_friends_view_tag);
        v.setVisibility(View.INVISIBLE);
        follow.setVisibility(View.VISIBLE);
        SocialAccountFriend user = mFriends.get((Integer) v.getTag(R.integer.add_friends_position_tag));
        user.isFollowing = false;

        // sends requests to server with token
        CurrentUser.acquireTokenInteractivelyForCurrent(
                mContext, new CurrentUser.IAsCurrentUser() {

                    @Override
                    public void active(long apiId, String token) {
                        // Unlike handleFollow, there is no check here for the current user; the
                        // acting user's apiId is passed along with the target.
                        mClient.unfollow(id, apiId);
                    }
                });
    }

    /**
     * Invokes the Chooser activity to send an invitation email to an individual in contacts
     * that is not yet a member.
     *
     * @param view view containing email destination as a tag
     */
    private void startEmailApp(View view) {

        if (view.getTag(R.integer.add_friends_email_tag) != null) {

            String email = (String) view.getTag(R.integer.add_friends_email_tag);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // This MIME type narrows the chooser to apps that handle email messages.
            intent.setType("message/rfc822");
            // EXTRA_EMAIL takes a String array, even for a single recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    mContext.getResources().getString(R.string.invite_friends_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT,
                    mContext.getResources().getString(R.string.invite_friends_email_body));

            mContext.startActivity(Intent.createChooser(intent, "Send Email"));
        }
    }

    /**
     * Custom view holder class.
     */
    protected static class ViewHolder {
        TextView displayName;
        TextView email;
        ImageView avatar;
        ImageView following;
        ImageView follow;
        TextView invite;
    }
}
