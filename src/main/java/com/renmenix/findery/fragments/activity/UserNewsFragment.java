/*
 * Binds news fragments to the user contract, leaving category, loader id and sync type to
 * subclasses.
 */
package com.renmenix.findery.fragments.activity;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;

public abstract class UserNewsFragment extends NewsFragment {

   @Override
   protected FinderyContract getContract() {
      return UserContract.instance();
   }
}
