/*
 * Helpers for placing fragments into containers. inject reuses a fragment already tagged with the
 * container id and cardPos by attaching it, or builds one with make and adds it under that tag,
 * then commits right away; instantiate creates a fragment from its class and arguments.
 */
package com.renmenix.findery.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.common.base.Function;

public class Fragments {
    public static void inject(
            FragmentManager fm,
            int cont,
            int cardPos,
            Function<Void, Fragment> make) {

        FragmentTransaction tr = fm.beginTransaction();

        // E.g. cont 5 and cardPos 2 give the tag dynamic_fragments:5:2.
        String key = String.format("dynamic_fragments:%s:%s", cont, cardPos);
        Fragment fragment = fm.findFragmentByTag(key);
        if (fragment != null) {
            tr.attach(fragment);
        } else {
            fragment = make.apply(null);
            tr.add(cont, fragment, key);
        }

        tr.commit();
    }

    public static Fragment instantiate(Context context,
                                       Class<? extends Fragment> fragClass,
                                       Bundle args) {
        return Fragment.instantiate(context, fragClass.getName(), args);
    }
}
