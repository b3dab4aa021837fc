/*
 * Discovery section that starts three paged API requests (nearby, notable, all) when it is created
 * and hosts seven child fragments in one container: location info plus six horizontal lists. Each
 * list's end-of-list callback asks the client for the next page of the request it belongs to,
 * using the id returned when that request started. The four lists with contextual rows share one
 * listener that tracks the switcher showing contextual actions, so opening one hides the previous
 * one.
 */
package com.renmenix.findery.fragments.sections;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.fragments.LocationInfoFragment;
import com.renmenix.findery.fragments.lists.AbstractHorizontalListFragment;
import com.renmenix.findery.fragments.lists.BlogFeaturesHorizontalListFragment;
import com.renmenix.findery.fragments.lists.NearbyAuthorsHorizontalListFragment;
import com.renmenix.findery.fragments.lists.NearbyNotemapsHorizontalListFragment;
import com.renmenix.findery.fragments.lists.NearbyNotesHorizontalListFragment;
import com.renmenix.findery.fragments.lists.NotableNotemapsHorizontalListFragment;
import com.renmenix.findery.fragments.lists.NotableNotesHorizontalListFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.OnContextualListener;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

public class DiscoverFragment extends SectionFragment {

    /**
     * Switcher currently showing contextual actions across the child lists, replaced each time
     * another is shown.
     */
    private ViewSwitcher mSwitcher;

    /**
     * Ids returned by the client when each request starts; next(id) uses them to fetch further
     * pages of that request.
     */
    private UUID mNearbyNextId;
    private UUID mNotableNextId;
    private UUID mBlogNextId;

    private ApiServiceClient mClient;

    public DiscoverFragment() {
        super(R.string.title_section_discovery);
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracking.fragmentStart(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The requests start in onCreate, before any view exists, so the ids are set before a list
        // can reach its end; a recreated fragment starts them again.
        mClient = new ApiServiceClient(getActivity());

        mNearbyNextId =
                mClient.nearby(new int[]{0, 1});
        mNotableNextId =
                mClient.notable(new int[]{0, 1});
        mBlogNextId = mClient.all(new int[]{2});

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discovery, container, false);
        // Each child replaces the one restored or left under its tag, so one set is shown.
        addDynamicFragments();
        return v;
    }

    private void addDynamicFragments() {
        addDynamicFragment(new LocationInfoFragment(), "location_info");

        // The two notable lists share this listener, so either one reaching its end requests the
        // next notable page.
        AbstractHorizontalListFragment.IStatusChangeListener myNotableListener =
                new AbstractHorizontalListFragment.IStatusChangeListener() {
            @Override
            public void endOfList(AbstractHorizontalListFragment horizontalListFragment) {
                // Request the next page when scrolled to the end
                mClient.next(mNotableNextId);
            }
        };
        // The three nearby lists share this listener and therefore the same nearby request.
        AbstractHorizontalListFragment.IStatusChangeListener myNearbyListener =
                new AbstractHorizontalListFragment.IStatusChangeListener() {
            @Override
            public void endOfList(AbstractHorizontalListFragment horizontalListFragment) {
                // Request the next page when scrolled to the end
                mClient.next(mNearbyNextId);
            }
        };
        AbstractHorizontalListFragment.IStatusChangeListener myBlogListener =
                new AbstractHorizontalListFragment.IStatusChangeListener() {
            @Override
            public void endOfList(AbstractHorizontalListFragment horizontalListFragment) {
                // Request the next page when scrolled to the end
                mClient.next(mBlogNextId);
            }
        };

        NotableNotesHorizontalListFragment notableNotes = new NotableNotesHorizontalListFragment();
        notableNotes.setContextualListener(mOnContextualListener);
        NotableNotemapsHorizontalListFragment noteableNotemaps =
                new NotableNotemapsHorizontalListFragment();
        notableNotes.setStatusChangeListener(myNotableListener);
        noteableNotemaps.setStatusChangeListener(myNotableListener);
        noteableNotemaps.setContextualListener(mOnContextualListener);
        NearbyNotesHorizontalListFragment nearbyNotes = new NearbyNotesHorizontalListFragment();
        nearbyNotes.setContextualListener(mOnContextualListener);
        NearbyAuthorsHorizontalListFragment nearbyAuthors = new NearbyAuthorsHorizontalListFragment();
        NearbyNotemapsHorizontalListFragment nearbyNotemaps =
                new NearbyNotemapsHorizontalListFragment();
        nearbyNotes.setStatusChangeListener(myNearbyListener);
        nearbyAuthors.setStatusChangeListener(myNearbyListener);
        nearbyNotemaps.setStatusChangeListener(myNearbyListener);
        nearbyNotemaps.setContextualListener(mOnContextualListener);
        BlogFeaturesHorizontalListFragment blog = new BlogFeaturesHorizontalListFragment();
        blog.setStatusChangeListener(myBlogListener);

        addDynamicFragment(notableNotes, "notable_notes");
        addDynamicFragment(noteableNotemaps, "notable_notemaps");
        addDynamicFragment(nearbyNotes, "nearby_notes");
        addDynamicFragment(nearbyAuthors, "nearby_authors");
        addDynamicFragment(nearbyNotemaps, "nearby_notemaps");
        addDynamicFragment(blog, "blog_features");
    }

    /**
     * Removes any child with the same tag and adds f to the list container in one transaction.
     * commit only schedules the transaction, so the child attaches later.
     */
    private void addDynamicFragment(Fragment f, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment old = getChildFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            transaction.remove(old);
        }
        transaction.add(R.id.container_discovery_lists, f, tag).commit();
    }

    private final OnContextualListener mOnContextualListener = new OnContextualListener() {
        @Override
        public void onContextualShown(ViewSwitcher switcher) {
            if (mSwitcher != switcher) {
                // There's already another visible switcher
                UIUtils.hideContextualActions(mSwitcher);
            }
            // Remember the new switcher so the next one shown can hide it.
            mSwitcher = switcher;
        }
    };

}
