/*
 * Hosts a FragmentOneKeyMore in the R.id.content container and closes the screen when either the
 * back view or the close button is tapped.
 */
package com.core.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.at.lock.R;

public class MoreLockActivity extends Activity implements View.OnClickListener {


    private FragmentOneKeyMore fragment;
    private FragmentTransaction transaction;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_lock);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        fragment = new FragmentOneKeyMore();
        // The fragment is added once per onCreate, and replace removes any fragment already in the
        // content container before adding this one.
        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        // Both handled ids call finish(), so back and close behave the same; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

}
