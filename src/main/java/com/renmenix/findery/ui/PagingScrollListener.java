/*
 * End-of-list scroll listener that, each time the end is reached, passes a fixed cursor id to its
 * ApiServiceClient's next method. Both constructors create their own client from the context; one
 * also wraps an external listener.
 */
package com.renmenix.findery.ui;

import android.content.Context;
import android.widget.AbsListView;

import com.renmenix.findery.service.ApiServiceClient;

import java.util.UUID;

public class PagingScrollListener extends EndScrollListener {

    private final ApiServiceClient mClient;
    private final UUID mNextId;

    public PagingScrollListener(Context ctx, UUID nextId, AbsListView.OnScrollListener extScrollListener) {
        super(extScrollListener);

        mClient = new ApiServiceClient(ctx);
        mNextId = nextId;
    }

    public PagingScrollListener(Context ctx, UUID nextId) {
        super(null);

        mClient = new ApiServiceClient(ctx);
        mNextId = nextId;
    }

    @Override
    protected void onEnd() {
        mClient.next(mNextId);
    }
}
