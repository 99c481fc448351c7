package com.core.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.at.lock.R;

/**
 * Every one-key lock, for MoreLockActivity: FragmentOneKey on a layout without the "more" button,
 * whose grid wraps into rows of three.
 */
public class FragmentOneKeyMore extends FragmentOneKey {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_one_key_more, null);
            initViews(rootView);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The layout already sizes the grid: three columns, as many rows as needed.
     */
    @Override
    protected void ensureConnected() {
    }
}
