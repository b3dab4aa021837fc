package com.renmenix.findery.activities;

import android.os.Bundle;
import android.view.View;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

/**
 * Add people: find friends on Findery, or invite people from the address book.
 */
public class PeopleActivity extends ChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.button_people_find_friends) {
                    Interactions.startAddFriendsActivity(PeopleActivity.this);
                } else {
                    Interactions.startPYKContactActivity(PeopleActivity.this);
                }
            }
        };
        UIUtils.findViewById(this, R.id.button_people_find_friends).setOnClickListener(listener);
        UIUtils.findViewById(this, R.id.button_people_invite_contacts).setOnClickListener(listener);
    }
}
