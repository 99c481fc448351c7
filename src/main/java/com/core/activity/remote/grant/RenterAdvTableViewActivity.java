/*
 * Turns the renter list into a resident-grant screen: it retitles the screen, sets a shared
 * resident flag, and on add takes a free slot from the secondary device as the new record's user
 * id before opening the grant screen.
 */
package com.core.activity.remote.grant;

import android.os.Bundle;

import unnamed.CardholderRecord;

public class RenterAdvTableViewActivity extends RenterTableViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("常住授权");
        app.isResidentGrant = true;
    }

    @Override
    protected void onAddRenter() {
        byte id = app.secondaryDevice.nextFreeSlot();

        if(id == 0){
            //客房已满
            super.showTipDialog("客房已满");
        }else {
            CardholderRecord c = new CardholderRecord();
            c.userId = id;
            // The new record reaches the grant screen through shared app state, not through the
            // Intent.
            app.defaultUserItem = c;
            app.isEditing = false;
            this.openGrantScreen();
        }
    }
}
