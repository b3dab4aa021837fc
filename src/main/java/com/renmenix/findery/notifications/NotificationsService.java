/*
 * Runs a long-lived background service that builds push notifications, records each incoming news
 * item and reacts to the user opening or dismissing a notification. An anonymous
 * NotificationBuilder subclass hands each tracked item to a LocalHandler. The handler runs on its
 * own thread, stores rows through a repository and watches each actor's content row, repopulating
 * the builder when that row changes. A BroadcastReceiver turns notification taps into a navigation
 * intent chosen from the stored rows. Dismissals and user changes clear the stored rows. Both go
 * through the same handler queue, so work runs in the order it was queued.
 */
package com.renmenix.findery.notifications;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.resolvers.NotificationsResolver;
import com.renmenix.findery.content.resolvers.Resolver;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.repositories.NotificationsRepository;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.urbanairship.push.PushManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class NotificationsService extends Service {
    private final static String EVENT_NOTIFICATION_CANCELLED = "com.renmenix.findery.events.notification.CANCELLED";
    private final static String EVENT_NOTIFICATION_ACTIVATED = "com.renmenix.findery.events.notification.ACTIVATED";
    private final static String EXTRA_EVENT_TOKEN = "com.renmenix.findery.events.notification.extra.TOKEN";

    /**
     * Holds 130 random bits written in base 32 and created once per service instance. It is put
     * into every notification PendingIntent and checked in mReceiver, so a tap or dismiss
     * broadcast is acted on only if it carries this instance's token.
     */
    private final String mEventToken = new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * Looper of the private HandlerThread. onDestroy quits it, which stops the thread and drops
     * any messages still queued.
     */
    private Looper mLooper;
    private LocalHandler mHandler;
    private NotificationBuilder mBuilder;
    private ApiServiceClient mClient;

    @Override
    public void onCreate() {
        // makeHandler must run first, because both the receiver and the builder's track callback
        // use mHandler and mClient.
        super.onCreate();
        Timber.i("starting service");
        makeHandler();
        register();
        startUrbanAirship();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("stopping service");
        teardownUrbanAirship();
        unregister();
        // Quitting last lets the reset messages queued by a late broadcast still be posted before
        // the thread stops.
        mLooper.quit();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Timber.w("asked to trim memory by " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Timber.w("warned of low memory conditions");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system can restart the service with a null intent, so the intent
        // is only logged when present.
        if (intent != null) {
            Timber.i("received intent");
        }

        // we want to keep running
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    /**
     * The same receiver object listens on two channels: system broadcasts for the two notification
     * actions, and LocalBroadcastManager for the account USER_CHANGED event. unregister must
     * remove it from both.
     */
    private void register() {
        IntentFilter filt = new IntentFilter();
        filt.addAction(EVENT_NOTIFICATION_ACTIVATED);
        filt.addAction(EVENT_NOTIFICATION_CANCELLED);
        registerReceiver(mReceiver, filt);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.renmenix.findery.event.account.USER_CHANGED"));
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiver);
    }

    private void makeHandler() {
        // Background priority keeps database and observer work off the main thread. LocalHandler
        // is bound to this thread's looper, so its handleMessage runs here.
        HandlerThread th = new HandlerThread("NotificationsService.Thread", Process.THREAD_PRIORITY_BACKGROUND);
        th.start();

        mLooper = th.getLooper();
        mHandler = new LocalHandler(mLooper);
        mClient = new ApiServiceClient(this);
    }

    private void startUrbanAirship() {
        Timber.d("enabling push notifications and tracker");

        // The subclass ties the push library to this service: each tracked item is handed to the
        // handler, and the notification's tap and delete actions point back at mReceiver.
        mBuilder = new NotificationBuilder(NotificationsService.this) {
            @Override
            protected void track(long actorId, long newsId, String text, long apiId, String newsType) {
                Timber.d(String.format("tracking new event (actorId=%s; newsId=%s; text=%s; apiId=%s; newsType=%s", actorId, newsId, text, apiId, newsType));
                Tracking.objectCategoryEvent("notification", "news", newsId);

                // observe is queued before add on the same FIFO handler, so the actor observer is
                // registered before the news row is inserted.
                mHandler.observe(actorId);
                mHandler.add(newsId, actorId, text, apiId, newsType);
                mClient.details(8, actorId);
            }

            private PendingIntent getIntent(final String action)
            {
                // The package is set so the broadcast stays inside this app, and the token lets
                // mReceiver reject intents it did not create.
                Intent i = new Intent(action);
                i.setPackage(NotificationsService.this.getPackageName());
                i.putExtra(EXTRA_EVENT_TOKEN, mEventToken);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent per action
                // and refreshes its extras, including the token, each time one is built.
                return PendingIntent.getBroadcast(NotificationsService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            @Override
            protected PendingIntent getContentIntent() {
                return getIntent(EVENT_NOTIFICATION_ACTIVATED);
            }

            @Override
            protected PendingIntent getDeleteIntent() {
                return getIntent(EVENT_NOTIFICATION_CANCELLED);
            }
        };
        PushManager.shared().setNotificationBuilder(mBuilder);
        PushManager.shared().setIntentReceiver(NotificationReceiver.class);
        PushManager.enablePush();
        // Populating after push is enabled rebuilds the notification from rows already stored.
        mBuilder.populate();
    }

    private void teardownUrbanAirship() {
        Timber.i("stopping push notifications");
        PushManager.disablePush();
    }

    /**
     * Both steps are only queued. unobserveAll is queued before clear, so observers are removed
     * before the rows go, and the method returns before either has run.
     */
    private void reset() {
        mHandler.unobserveAll();
        mHandler.clear();
    }

    private void activate() {
        // The lookup runs right away on the calling thread, before reset queues the clear, so it
        // still sees the stored rows.
        NotificationsResolver r = new NotificationsResolver(this, TransientContract.instance());
        AllNotifications an = new AllNotifications();
        r.lookupAll(an);
        reset();

        Multimap<NotificationNewsType, Long> map = an.getAllNotifications();
        // size() counts type/id pairs across every type, not distinct types. For example, one bump
        // and two comments give a size of 3, so multiple is true.
        final boolean multiple = (map.size() > 1);
        PendingIntent pi;
        // Types are tried in a fixed order: BUMP, then FOLLOW_USER, COMMENT, FAVORITE. With one
        // bump and two comments, the bump's api id opens a note. Only NA rows, or no rows at all,
        // fall through to the activity section.
        if (map.containsKey(NotificationNewsType.BUMP)) {
            // HashMultimap keeps no insertion order, so with several ids of one type the id chosen
            // is whichever the set yields first.
            final Iterator<Long> i = map.get(NotificationNewsType.BUMP).iterator();
            final long id = i.next();

            pi = Interactions.makePendingIntentForNote(this, id, multiple);
        } else if (map.containsKey(NotificationNewsType.FOLLOW_USER)) {
            final Iterator<Long> i = map.get(NotificationNewsType.FOLLOW_USER).iterator();
            final long id = i.next();

            pi = Interactions.makePendingIntentForProfile(this, id, multiple);
        } else if (map.containsKey(NotificationNewsType.COMMENT)) {
            final Iterator<Long> i = map.get(NotificationNewsType.COMMENT).iterator();
            final long id = i.next();

            pi = Interactions.makePendingIntentForNote(this, id, multiple);
        } else if (map.containsKey(NotificationNewsType.FAVORITE)) {
            final Iterator<Long> i = map.get(NotificationNewsType.FAVORITE).iterator();
            final long id = i.next();

            pi = Interactions.makePendingIntentForNote(this, id, multiple);
        } else { // section is activity
            pi = Interactions.makePendingIntentForSection(this, "activity", "activity_you");
        }

        try {
            // The intent is sent at once rather than handed to the notification, and a cancelled
            // intent is only logged.
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            Timber.w("pending intent for activity has been cancelled");
        }
    }

    /**
     * True only when at least one row exists and every row's text contains the match_bump string.
     * With no rows it returns false.
     */
    private boolean onlyHaveBumps() {
        NotificationsResolver r = new NotificationsResolver(this, TransientContract.instance());
        CompareBumps b = new CompareBumps();
        r.lookupAll(b);

        return (b.only());
    }

    private void notificationsUpdated() {
        // Called from actorUpdated on the handler thread, once an actor's row has changed.
        mBuilder.populate();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            // The token check covers only the two notification actions. USER_CHANGED arrives
            // through LocalBroadcastManager and carries no token.
            if ((EVENT_NOTIFICATION_CANCELLED.equals(act) || EVENT_NOTIFICATION_ACTIVATED.equals(act))
                    && !mEventToken.equals(intent.getStringExtra(EXTRA_EVENT_TOKEN))) {
                Timber.w("ignoring notification event without matching token");
                return;
            }
            if (EVENT_NOTIFICATION_CANCELLED.equals(act)) {
                Timber.d("received cancellation, resetting");
                reset();
            } else if (EVENT_NOTIFICATION_ACTIVATED.equals(act)) {
                Timber.d("received activation");
                activate();
            } else if ("com.renmenix.findery.event.account.USER_CHANGED".equals(act)) {
                Timber.d("user changed");
                reset();
            }
        }
    };

    /**
     * NA stands for any news type string not matched in AllNotifications.one. In activate such
     * rows count toward multiple but are never chosen as the target.
     */
    private enum NotificationNewsType {
        BUMP,
        FOLLOW_USER,
        COMMENT,
        FAVORITE,
        NA
    }

    /**
     * Counts, over one full lookup, how many rows there are in total and how many of them are
     * bumps. An instance is meant for a single lookup, since the counts are never reset.
     */
    private class CompareBumps implements Resolver.IMany {
        private int mBumps;
        private int mTotal;

        @Override
        public void start() {
        }

        @Override
        public void finish() {
        }

        @Override
        public void one(ContentValues vals) {
            String text = vals.getAsString("notifications_text");
            mTotal++;

            if (text.contains(getString(R.string.match_bump))) {
                mBumps++;
            }
        }

        public boolean only() {
            return (mTotal > 0 && mTotal == mBumps);
        }
    }

    /**
     * Groups each row's api id under its news type. Because HashMultimap is a set per key, a
     * repeated type/id pair is stored once.
     */
    private class AllNotifications implements Resolver.IMany {
        private Multimap<NotificationNewsType, Long> mAllNotifications = HashMultimap.create();

        @Override
        public void start() {
        }

        @Override
        public void finish() {
        }

        @Override
        public void one(ContentValues vals) {
            long apiId = vals.getAsLong("notifications_api_id");

            NotificationNewsType nt = NotificationNewsType.NA;
            String newsType = vals.getAsString("notifications_news_type");
            // String comparison is exact, so any other value, or null, is filed as NA.
            if ("bump".equals(newsType)) {
                nt = NotificationNewsType.BUMP;
            } else if ("follow".equals(newsType)) {
                nt = NotificationNewsType.FOLLOW_USER;
            } else if ("comment".equals(newsType)) {
                nt = NotificationNewsType.COMMENT;
            } else if ("favorite".equals(newsType)) {
                nt = NotificationNewsType.FAVORITE;
            }

            mAllNotifications.put(nt, apiId);
        }

        public Multimap<NotificationNewsType, Long> getAllNotifications() {
            return mAllNotifications;
        }
    };

    /**
     * Serializes every write to the notifications repository and every actor-observer change onto
     * the handler thread. The public methods only pack a Bundle and queue a message, so they can
     * be called from any thread.
     */
    private class LocalHandler extends Handler {
        // TODO: move to runnable future

        private static final int MSG_OBSERVE = 5002;
        private static final int MSG_ADD = 5003;
        private static final int MSG_UNOBSERVE_ALL = 5004;
        private static final int MSG_CLEAR = 5005;

        private static final String ARG_ACTOR_ID = "actor_id";
        private static final String ARG_NEWS_ITEM_ID = "news_item_id";
        private static final String ARG_TEXT = "text";
        private static final String ARG_API_ID = "api_id";
        private static final String ARG_NEWS_TYPE = "news_type";

        private ContentResolver mContentResolver;
        private NotificationsRepository mRepo;
        /**
         * Maps actor id to its registered observer, keeping at most one observer per actor.
         */
        private Map<Long, ContentObserver> mObservedActors = Maps.newConcurrentMap();

        /**
         * The constructor runs on the thread that creates the handler, not the handler thread, so
         * the repository is built there.
         */
        public LocalHandler(Looper l) {
            super(l);

            Timber.d("H: starting local handler");
            mContentResolver = getContentResolver();
            TransientOpenHelper transientOpenHelper = new TransientOpenHelper(NotificationsService.this);
            mRepo = new NotificationsRepository(NotificationsService.this, TransientContract.instance(), transientOpenHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OBSERVE: {
                    handleObserve((Bundle) msg.obj);
                    break;
                }
                case MSG_ADD: {
                    handleAdd((Bundle) msg.obj);
                    break;
                }
                case MSG_UNOBSERVE_ALL: {
                    handleUnobserveAll();
                    break;
                }
                case MSG_CLEAR: {
                    handleClear();
                    break;
                }
                default: {
                    // Unknown message codes go to the base Handler.
                    super.handleMessage(msg);
                    break;
                }
            }
        }

        /**
         * A repeated observe for the same actor is ignored. The new observer is built with this
         * handler, so its onChange runs on the handler thread.
         */
        private void handleObserve(Bundle args) {
            final long actorId = args.getLong(ARG_ACTOR_ID);
            if (!mObservedActors.containsKey(actorId)) {
                Timber.d("adding observer for actor");
                ContentObserver o = new ContentObserver(this) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        actorUpdated(actorId);
                    }
                };
                mObservedActors.put(actorId, o);

                // TODO: unobserve on teardown
                // The actor's own row only: a change to its notes or followers, stored before the
                // actor, would repopulate without the actor's name and remove the observer.
                getContentResolver().registerContentObserver(TransientContract.instance().authorUri(actorId), false, o);
            }
        }

        /**
         * Every registered observer is unregistered before the map is emptied, so none keeps
         * firing after a reset.
         */
        private void handleUnobserveAll() {
            for (ContentObserver o : mObservedActors.values()) {
                mContentResolver.unregisterContentObserver(o);
            }
            mObservedActors.clear();
        }

        /**
         * Unpacks the fields that add packed into the Bundle and inserts one row. Missing long
         * keys read as 0.
         */
        private void handleAdd(Bundle args) {
            final long newsItemId = args.getLong(ARG_NEWS_ITEM_ID);
            final long actorId = args.getLong(ARG_ACTOR_ID);
            final String text = args.getString(ARG_TEXT);
            final long apiId = args.getLong(ARG_API_ID);
            final String newsType = args.getString(ARG_NEWS_TYPE);

            mRepo.insert(newsItemId, actorId, text, apiId, newsType);
        }

        private void handleClear() {
            mRepo.clear();
        }

        /**
         * The observer fires once: it is removed on the first change and the builder is
         * repopulated. A later item from the same actor can then register a fresh observer.
         */
        private void actorUpdated(long actorId) {
            Timber.d(String.format("actor updated (actorId=%s)", actorId));
            cancelActorObserver(actorId);
            notificationsUpdated();
        }

        private void cancelActorObserver(long actorId) {
            // remove returns null when the actor was already cleared, for example by unobserveAll,
            // so a late onChange does nothing.
            final ContentObserver o = mObservedActors.remove(actorId);
            if (o != null) {
                Timber.d(String.format("cancelling actor observer (actorId=%s)", actorId));
                mContentResolver.unregisterContentObserver(o);
            }
        }

        /**
         * The actor id is wrapped in a Bundle because messages carry it as obj, and handleMessage
         * casts obj back to a Bundle.
         */
        public void observe(long actorId) {
            Bundle args = new Bundle();
            args.putLong(ARG_ACTOR_ID, actorId);
            sendMessage(obtainMessage(MSG_OBSERVE, args));
        }

        public void unobserveAll() {
            sendMessage(obtainMessage(MSG_UNOBSERVE_ALL));
        }

        public void add(long newsItemId, long actorId, String text, long apiId, String newsType) {
            Bundle args = new Bundle();
            args.putLong(ARG_NEWS_ITEM_ID, newsItemId);
            args.putLong(ARG_ACTOR_ID, actorId);
            args.putString(ARG_TEXT, text);
            args.putLong(ARG_API_ID, apiId);
            args.putString(ARG_NEWS_TYPE, newsType);

            sendMessage(obtainMessage(MSG_ADD, args));
        }

        public void clear() {
            sendMessage(obtainMessage(MSG_CLEAR));
        }
    }
}
