/*
 * Declares a paired register and unregister operation for implementers.
 */
package com.renmenix.findery.fragments;

public interface IRegisterable {

    void register();

    void unregister();
}
