/*
 * Turns app requests such as sign-in, searches, map and note queries, posts and deletes into
 * explicit Intents for ApiService and hands each one to Context.startService. Every call therefore
 * returns at once, and any result has to come back through the service rather than from these
 * methods. Each public method builds a fresh Intent, sets an action string and puts its arguments
 * under extra keys, and the service has to read those keys with the same types they are written
 * with. Listing and query calls go through sendWithNextId, which stamps a random UUID on the
 * request and returns it so the caller can match later results or pass the id to next. The only
 * shared state is the Context given to the constructor.
 */
package com.renmenix.findery.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Apart from the stored Context this holds no state, so methods can be called in any order. Each
 * call starts its own request with no queueing or deduplication here, so calling a method twice
 * starts two requests.
 */
public class ApiServiceClient {

	/**
	 * Serves both as the package context for each explicit Intent and as the object that starts
	 * the service, and it is kept for the client's whole lifetime.
	 */
	private Context mContext;
	
	public ApiServiceClient(Context context) {
		mContext = context;
	}
	
	/**
	 * The caller's helperString travels as REQUEST_ID instead of a generated NEXT_ID, so the
	 * caller chooses the identifier it will later match against, and nothing is returned.
	 */
	public void locationWeather(LatLng location, String helperString) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("om.renmenix.findery.action.LOCATION.WEATHER");
        service.putExtra("com.renmenix.findery.extras.API.general.LAT_LNG", location);
        service.putExtra("com.renmenix.findery.extras.API.general.REQUEST_ID", helperString);
        mContext.startService(service);
	}
	
	/**
	 * The same USER_UPDATE_DATA key is reused by signUp, so the service can read both with one
	 * getter.
	 */
	public void updateProfile(long apiId, UserUpdate values) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("om.renmenix.findery.action.PROFILE.UPDATE");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.API.general.USER_UPDATE_DATA", values);
        mContext.startService(service);
	}
	
	/**
	 * Creating sends no id, only title and description. updateNotemap adds the id under the
	 * notemap-specific ID key rather than the general API_ID key used by most other update calls.
	 */
	public void createNotemap(String title, String description) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("om.renmenix.findery.action.NOTEMAP.CREATE");
        service.putExtra("com.renmenix.findery.extras.API.notemap.TITLE", title);
        service.putExtra("com.renmenix.findery.extras.API.notemap.DESCRIPTION", description);
        mContext.startService(service);
	}
	
	public void updateNotemap(long apiId, String title, String description) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("om.renmenix.findery.action.NOTEMAP.UPDATE");
        service.putExtra("com.renmenix.findery.extras.API.notemap.ID", apiId);
        service.putExtra("com.renmenix.findery.extras.API.notemap.TITLE", title);
        service.putExtra("com.renmenix.findery.extras.API.notemap.DESCRIPTION", description);
        mContext.startService(service);
	}
	
	/**
	 * Comments and notes both travel as API_ID plus a BUNDLE whose keys are chosen by the caller,
	 * and this class does not look inside that bundle.
	 */
	public void updateComment(long apiId, Bundle updateData) {
			Intent service = new Intent(mContext, ApiService.class);
			service.setAction("om.renmenix.findery.action.COMMENT.UPDATE");
			service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
			service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", updateData);
			mContext.startService(service);
	}
	
	public void updateNote(long noteApiId, Bundle updateBundle) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("om.renmenix.findery.action.NOTE.UPDATE");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", noteApiId);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", updateBundle);
        mContext.startService(service);
	}
	
	public void signUp(UserUpdate values, boolean fromLaunch) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.SIGN_UP");
        service.putExtra("com.renmenix.findery.extras.API.general.USER_UPDATE_DATA", values);
        service.putExtra("com.renmenix.findery.extras.API.SIGNUP_FROM_LAUNCH", fromLaunch);
        mContext.startService(service);
	}
	
	/**
	 * Each map entry pairs a notemap API id with a Boolean, and the whole map goes under
	 * UPDATE_DATA as one extra; an empty map is still sent.
	 */
	public void updateNoteNotemaps(long noteApiId, HashMap<Long,Boolean> notemapApiIds) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.NOTE.UPDATE.NOTEMAPS");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", noteApiId);
        service.putExtra("com.renmenix.findery.extras.API.general.UPDATE_DATA", notemapApiIds);
        mContext.startService(service);
	}
	
	public void updatePrefs(PrefsUpdate values) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.PREFS_UPDATE");
        service.putExtra("com.renmenix.findery.extras.API.general.USER_PREFS_DATA", values);
        mContext.startService(service);
	}
	
	/**
	 * Both mapNotes overloads share one action and differ only by which extra they set: BOUNDS
	 * here and LOCATION in the LatLng version, so the service can tell them apart by which key is
	 * present. Neither sets NEXT_ID or returns an id.
	 */
	public void mapNotes(LatLngBounds bounds, int limit) {
		Intent service = new Intent(mContext, ApiService.class);
		service.setAction("com.renmenix.findery.action.API.MAP_NOTES");
		service.putExtra("com.renmenix.findery.extras.API.general.BOUNDS", bounds);
		service.putExtra("com.renmenix.findery.extras.API.general.LIMIT", limit);
		mContext.startService(service);
	}

	public void mapNotes(LatLng location, int limit) {
		Intent service = new Intent(mContext, ApiService.class);
		service.setAction("com.renmenix.findery.action.API.MAP_NOTES");
		service.putExtra("com.renmenix.findery.extras.API.general.LOCATION", location);
		service.putExtra("com.renmenix.findery.extras.API.general.LIMIT", limit);
		mContext.startService(service);
	}
	
	/**
	 * Unlike the listing calls that follow, this sends its type array and bundle without a
	 * NEXT_ID, so there is no id to hand to next.
	 */
	public void location(int[] values, Bundle bundle) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.LOCATION");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", values);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", bundle);
        mContext.startService(service);
	}

	/**
	 * The UUID comes from sendWithNextId, and the caller keeps it to recognise results of this
	 * request or to ask for more with next.
	 */
	public UUID nearby(int[] values) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.NEARBY");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", values);
        return sendWithNextId(service);
	}
	
	/**
	 * Uses the same NEARBY action as nearby, but with the type array fixed to {1} and a LOCATION
	 * extra added; nearby itself sends no location.
	 */
	public UUID nearbyNotes(LatLng location) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.NEARBY");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", new int[] {1});
        service.putExtra("com.renmenix.findery.extras.API.general.LOCATION", location);
        return sendWithNextId(service);
	}
	
	public UUID notable(int[] values) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.NOTABLE");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", values);
        return sendWithNextId(service);
	}
	
	/**
	 * The tag id is wrapped in a fresh Bundle under the tag arg key rather than put under API_ID,
	 * so the service reads it from BUNDLE.
	 */
	public UUID getTagNotes(long tagApiId) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.TAG_NOTES");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", new int[] {1});
        Bundle bundle = new Bundle();
        bundle.putLong("com.renmenix.findery.bundle.arg.tag", tagApiId);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", bundle);
        return sendWithNextId(service);
	}
	

	public UUID followed(long followeeApiId, int[] values) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.FOLLOWED");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", values);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", followeeApiId);
        return sendWithNextId(service);
	}

	/**
	 * Here TYPE holds a single int, whereas nearby, notable, all and followed put an int array
	 * under the same key. The service therefore has to read TYPE with getIntExtra or
	 * getIntArrayExtra depending on the action.
	 */
	public UUID details(int type, long apiId) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.FULL");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        return sendWithNextId(service);
	}
	
	public void translateNote(long noteApiId) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.NOTE.TRANSLATE");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", noteApiId);
        mContext.startService(service);
	}

	/**
	 * Uses the same FULL action as the id-based details but identifies the target by a path prefix
	 * string instead of a long API_ID, so the service sees one key or the other.
	 */
	public UUID details(int type, String pathPrefix) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.FULL");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.PATH_PREFIX", pathPrefix);
        return sendWithNextId(service);
	}

	/**
	 * Wraps the single type in a one-element array, so all(3, b) sends TYPE {3} exactly as all(new
	 * int[] {3}, b) would.
	 */
	public UUID all(int type, Bundle bundle) {
		return all(new int[] {type}, bundle);
	}
	
	/**
	 * Passes a null bundle, and putExtra then stores null under BUNDLE. getBundleExtra on the
	 * service side therefore yields null, not an empty Bundle.
	 */
	public UUID all(int[] values) {
		return all(values, null);
	}
	/**
	 * The order int is the only entry in the new bundle, under the all.ORDER key.
	 */
	public UUID all(int[] values, int order) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.renmenix.findery.extras.API.all.ORDER", order);
		return all(values, bundle);
	}
	public UUID all(int[] values, Bundle bundle) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.ALL");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", values);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", bundle);
        return sendWithNextId(service);
	}
	
	/**
	 * subTypes go under an ASSOCIATED-specific key that differs from the post and delete
	 * associated keys, so these three actions never share that extra.
	 */
	public UUID associated(int type, long apiId, int[] subTypes) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.ASSOCIATED");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.API.associated.SUBTYPES", subTypes);
        return sendWithNextId(service);
	}
	
	public void resetPassword(String email) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.RESET_PASSWORD");
        service.putExtra("com.renmenix.findery.extras.API.RESET_PASSWORD_EMAIL", email);
        mContext.startService(service);
	}
	
	/**
	 * Username and password are passed as given, with no empty or null checks here.
	 */
	public void signIn(String username, String password) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.SIGN_IN");
        service.putExtra("com.renmenix.findery.extras.AUTH.general.USER", username);
        service.putExtra("com.renmenix.findery.extras.AUTH.general.PASSWORD", password);
        mContext.startService(service);
	}
	
	public void signOutApi() {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.SIGN_OUT_API");
        mContext.startService(service);
	}

	/**
	 * The check variant adds a login mode int under MODE, while authFacebook sends the same three
	 * values without it. The Google pair below follows the same pattern with google keys.
	 */
	public void checkFacebook(String apiId, String email, String authToken, int loginMode) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.CHECK_FACEBOOK");
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.ID", apiId);
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL", email);
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN", authToken);
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.MODE", loginMode);
        mContext.startService(service);
	}
	
	public void authFacebook(String apiId, String email, String authToken) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.FACEBOOK");
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.ID", apiId);
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL", email);
        service.putExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN", authToken);
        mContext.startService(service);
	}
	

	public void checkGoogle(String apiId, String email, String authToken, int loginMode) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.CHECK_GOOGLE");
        service.putExtra("com.renmenix.findery.extras.AUTH.google.ID", apiId);
        service.putExtra("com.renmenix.findery.extras.AUTH.google.EMAIL", email);
        service.putExtra("com.renmenix.findery.extras.AUTH.google.TOKEN", authToken);
        service.putExtra("com.renmenix.findery.extras.AUTH.google.MODE", loginMode);
        mContext.startService(service);
	}
	
	public void authGoogle(String apiId, String email, String authToken) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.GOOGLE");
        service.putExtra("com.renmenix.findery.extras.AUTH.google.ID", apiId);
        service.putExtra("com.renmenix.findery.extras.AUTH.google.EMAIL", email);
        service.putExtra("com.renmenix.findery.extras.AUTH.google.TOKEN", authToken);
        mContext.startService(service);
	}
	
	/**
	 * The Account array goes as a Parcelable array extra, since Account implements Parcelable.
	 */
	public void syncAccounts(Account[] accounts) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTH.SYNC");
        service.putExtra("com.renmenix.findery.extras.AUTH.sync.ACCOUNTS", accounts);
        mContext.startService(service);
	}
	
	/**
	 * The category is fixed at 1, and the request gets a NEXT_ID like the other listing calls.
	 */
	public UUID recentNews() {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.NEWS");
        service.putExtra("com.renmenix.findery.extras.API.news.CATEGORY", 1);
        return sendWithNextId(service);
	}
	
	/**
	 * Delegates with showMyOnly false and no bounds, so only QUERY (when non-empty) and NEXT_ID
	 * are sent.
	 */
	public UUID search(String searchTerm) {
		return search(searchTerm, false, null);
	}
	public UUID search(String searchTerm, LatLngBounds viewBounds) {
		return search(searchTerm, false, viewBounds);
	}
	public UUID search(String searchTerm, boolean showMyOnly, LatLngBounds viewBounds) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.SEARCH");
        // TextUtils.isEmpty is true for both null and "", so either one leaves QUERY out rather
        // than sending an empty query. For example, search("", true, null) sends only WHO "me"
        // plus NEXT_ID.
        if (! TextUtils.isEmpty(searchTerm))
        		service.putExtra("com.renmenix.findery.extras.API.search.QUERY", searchTerm);
        // WHO is only ever set to "me"; when the flag is false the key is absent rather than set
        // to another value.
        if (showMyOnly)
        		service.putExtra("com.renmenix.findery.extras.API.search.WHO", "me");
        // Null bounds leave the BOUNDS key out entirely.
        if (viewBounds != null) {
        		service.putExtra("com.renmenix.findery.extras.API.search.BOUNDS", viewBounds);
        }
        return sendWithNextId(service);
	}
	
	/**
	 * postAssociated and deleteAssociated carry no NEXT_ID and return nothing.
	 */
	public void postAssociated(int type, long apiId, int[] subTypes) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.POST.ASSOCIATED");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.API.post.associated.SUBTYPES", subTypes);
        mContext.startService(service);
	}
	
	/**
	 * extras goes under BUNDLE, and unfollow uses it to carry the follower id.
	 */
	public void deleteAssociated(int type, long apiId, int[] subTypes, Bundle extras) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.DELETE.ASSOCIATED");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.API.delete.associated.SUBTYPES", subTypes);
		service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", extras);
        mContext.startService(service);
	}
	
	public void delete(int type, Bundle dataBundle) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.DELETE");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", dataBundle);
        mContext.startService(service);
	}
	
	/**
	 * post sends no API_ID, so callers must put whatever identifies the target inside dataBundle.
	 */
	public void post(int type, Bundle dataBundle) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.POST");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", type);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", dataBundle);
        mContext.startService(service);
	}

	/**
	 * Shares the POST action with post but fixes TYPE to 4. Unlike post, it also sets API_ID
	 * outside the bundle, and the bundle holds only the found flag.
	 */
	public void updateNoteFoundStatus(long noteApiId, boolean isFound) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.POST");
        service.putExtra("com.renmenix.findery.extras.API.general.TYPE", 4);
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", noteApiId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.renmenix.findery.extras.API.NOTE_FOUND.STATUS", isFound);
        service.putExtra("com.renmenix.findery.extras.API.general.BUNDLE", bundle);
        mContext.startService(service);
	}
	
	/**
	 * Delegates to postAssociated with type 8 and subtype {9}. unfollow uses the same pair with
	 * deleteAssociated, so the two stay symmetric.
	 */
	public void follow(long followeeApiId) {
		postAssociated(8, followeeApiId, new int[] {9});
	}
	
	/**
	 * The follower id travels inside extras because deleteAssociated's own API_ID slot already
	 * holds the followee id.
	 */
	public void unfollow(long followeeApiId, long followerApiId) {
        Bundle extras = new Bundle();
        extras.putLong("com.renmenix.findery.bundle.arg.delete.associated", followerApiId);
		deleteAssociated(8, followeeApiId, new int[] {9}, extras);
	}
	
	/**
	 * Sends the id under the same NEXT_ID key that sendWithNextId writes, so an id returned by
	 * nearby, all, search and the like can be passed here. The call itself returns nothing and
	 * creates no new id.
	 */
	public void next(UUID nextId) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.API.NEXT");
        service.putExtra("com.renmenix.findery.extras.API.general.NEXT_ID", nextId);
        mContext.startService(service);
	}
	
	/**
	 * This and the other suggestion calls all put their term under the SUGGESTED_TAGS.TERM key, so
	 * that key is shared across actions and is not specific to tags.
	 */
	public void getSuggestedTags(String suggestArg) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.SUGGESTED.TAGS");
        service.putExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM", suggestArg);
        mContext.startService(service);
	}
	
	/**
	 * Venue suggestions also carry a LAT_LNG, the same key that locationWeather and createPlace
	 * use.
	 */
	public void getSuggestedVenues(LatLng latLng, String suggestArg) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.SUGGESTED.VENUES");
        service.putExtra("com.renmenix.findery.extras.API.general.LAT_LNG", latLng);
        service.putExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM", suggestArg);
        mContext.startService(service);
	}

	public void getFeaturedUsers() {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.FEATURED_USERS");
        mContext.startService(service);
	}

	public void searchUsers(String searchQuery) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.SEARCH_USERS");
        service.putExtra("com.renmenix.findery.extras.SEARCH_USER_QUERY", searchQuery);
        mContext.startService(service);
	}
	
	public void getSuggestedNotemap(String suggestArg) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.SUGGESTED.NOTEMAPS");
        service.putExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM", suggestArg);
        mContext.startService(service);
	}
	
	public void getSuggestedRecipients(String suggestArg) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.SUGGESTED.RECIPIENTS");
        service.putExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM", suggestArg);
        mContext.startService(service);
	}
	
	public void authorApiId(String userName) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.AUTHOR_INFO");
        service.putExtra("com.renmenix.findery.extras.API.general.USER_NAME", userName);
        mContext.startService(service);
	}

	/**
	 * apiId is a String here and in the social account calls below, while most methods put a long
	 * under the same API_ID key, so the service must read it as a string for these actions.
	 */
	public void getSocialAccounts(String apiId) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.GET_SOCIAL_ACCOUNTS");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        mContext.startService(service);
	}

	public void connectSocialAccount(String apiId, String newService, String serviceName, String serviceToken, String serviceType) {
	    Intent service = new Intent(mContext, ApiService.class);
	    service.setAction("com.renmenix.findery.action.CONNECT_SOCIAL_ACCOUNT");
	    service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
	    service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.ID", newService);
	    service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.NAME", serviceName);
	    service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TOKEN", serviceToken);
	    service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE", serviceType);
	    mContext.startService(service);
	}

	public void disconnectSocialAccount(String apiId, String serviceType) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.DISCONNECT_SOCIAL_ACCOUNT");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE", serviceType);
        mContext.startService(service);
	}

	public void getSocialFriends(String apiId, String serviceType) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.GET_SOCIAL_FRIENDS");
        service.putExtra("com.renmenix.findery.extras.API.general.API_ID", apiId);
        service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE", serviceType);
        mContext.startService(service);
	}
	
	/**
	 * The whole email list goes as one extra, and an empty list is still sent.
	 */
	public void getFriendsByAddressBook(ArrayList<String> addressBookEmails) {
        Intent service = new Intent(mContext, ApiService.class);
        service.setAction("com.renmenix.findery.action.GET_FRIENDS_ADDRESSBOOK");
        service.putExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.ADDRESSBOOK_EMAILS", addressBookEmails);
        mContext.startService(service);
		
	}

	/**
	 * The name goes under its own key, while the position uses the general LAT_LNG key shared with
	 * locationWeather.
	 */
	public void createPlace(String name, LatLng latLng) {
		Intent service = new Intent(mContext, ApiService.class);
		service.setAction("com.renmenix.findery.action.NAME_PLACE");
		service.putExtra("com.renmenix.findery.extras.PLACE_NAME", name);
		service.putExtra("com.renmenix.findery.extras.API.general.LAT_LNG", latLng);
		mContext.startService(service);
	}
	
	// Tags the request with a new id, starts it and returns the id
	private UUID sendWithNextId(Intent service) {
		// The id is created before the service is started, and startService returns before the
		// service handles the Intent, so the caller holds the id before any result for it can
		// arrive. randomUUID makes two requests sharing an id practically impossible.
		UUID nextId = UUID.randomUUID();
		service.putExtra("com.renmenix.findery.extras.API.general.NEXT_ID", nextId);
		mContext.startService(service);
		return nextId;
	}
}
