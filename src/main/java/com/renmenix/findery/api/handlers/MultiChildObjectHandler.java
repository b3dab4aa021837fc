/*
 * Adapts a handler of inner items to a stream of outer items. start and finish() go straight to
 * the inner handler, while each outer item is expanded by convert into zero or more inner items,
 * each passed to the inner handler in turn.
 */
package com.renmenix.findery.api.handlers;

import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.json.DataHandler;

public abstract class MultiChildObjectHandler<OT extends Data, IT extends Data> extends DataHandler<OT> {

    DataHandler<IT> mInner;

    public MultiChildObjectHandler(DataHandler<IT> handler){
        mInner = handler;
    }

    @Override
    public void start(int status, int count) {
        mInner.start(status, count);
    }

    @Override
    public void data(OT data) {
        for (IT d : convert(data)) {
            mInner.data(d);
        }
    }

    @Override
    public void finish() {
        mInner.finish();
    }

    protected abstract Iterable<IT> convert(OT outer);
}
