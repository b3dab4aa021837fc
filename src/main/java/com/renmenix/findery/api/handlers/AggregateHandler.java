/*
 * Fans one stream of items out to several handlers. Every callback is passed to each registered
 * handler in the order the handlers were added.
 */
package com.renmenix.findery.api.handlers;

import com.google.common.collect.Lists;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;

import java.util.List;

public class AggregateHandler<T extends Data> extends DataHandler<T> {

    /**
     * Insertion order here is the order in which every callback reaches the handlers.
     */
    private List<DataHandler<T>> mHandlers = Lists.newArrayList();

    /**
     * Returns this so that add calls can be chained.
     */
    public AggregateHandler<T> add(DataHandler<T> handler) {
        mHandlers.add(handler);
        return this;
    }

    @Override
    public void start(int status, int count) {
        for(DataHandler<T> h : mHandlers) {
            h.start(status, count);
        }
    }

    @Override
    public void data(T object) {
        for(DataHandler<T> h : mHandlers) {
            h.data(object);
        }
    }

    @Override
    public void finish() {
        for(DataHandler<T> h : mHandlers) {
            h.finish(null);
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        for(DataHandler<T> h : mHandlers) {
            h.finish(continuation);
        }
    }
}
