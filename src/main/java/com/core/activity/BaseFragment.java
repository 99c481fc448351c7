/*
 * Base fragment that fetches shared managers when constructed, keeps the host context and an
 * optional subtitle view, and offers guarded helpers for alerts, self-dismissing alerts and
 * toasts. Every display helper first returns quietly if the fragment has no activity or it is
 * finishing, and logs any exception instead of throwing it. The self-dismissing alert keeps at
 * most one dialog in alertDialog; the delayed dismissDialogTask posted on handler closes that
 * dialog and clears the field.
 */
package com.core.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;

import unnamed.DataCenter;
import unnamed.LockCommandSender;
import unnamed.LockSessionManager;
import unnamed.Logger;

public class BaseFragment extends Fragment {


    /**
     * Assigned once in the constructor, before the fragment has an activity, so they can be used
     * from any lifecycle callback.
     */
    protected DataCenter configManager;
    protected LockCommandSender connectionManager;
    protected LockSessionManager networkManager;
    /**
     * Null until onCreate runs, because getActivity() returns null while the fragment is detached;
     * onCreate and onCreateView both refresh it.
     */
    protected Context activity;

    /**
     * Looked up lazily in onResume and stays null if the layout has no nav_sub_title view.
     */
    protected TextView subTitleView;
    /**
     * Not assigned in this class; the subtitle lookup in onResume happens only after it is set.
     */
    protected View rootView;

    protected void showAlert(String msg) {
        showAlertWithTitle("提示", msg);
    }

    protected void showAlertWithTitle(String title, String msg) {
        try {
            if (this.getActivity() == null) {
                Logger.log("getActivity() == null, showAlert msg = " + msg);
                return;
            }

            if (this.getActivity().isFinishing()) {
                Logger.log("getActivity().isFinishing() , showAlert msg = " + msg);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(title);
            builder.setMessage(msg);
            // With a null listener, pressing the button just closes the dialog.
            builder.setPositiveButton("确定", null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
        }
    }

    public BaseFragment() {
        configManager = DataCenter.clearConfig();
        connectionManager = LockCommandSender.getInstance();
        networkManager = LockSessionManager.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        activity = this.getActivity();
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookup runs only until a subtitle view is found; after that the cached view is
        // reused.
        if(rootView != null &&subTitleView == null)
        {
            View view = rootView.findViewById(R.id.nav_sub_title);
            if(view != null)
            {
                subTitleView = (TextView) view;
            }
        }
    }

    /**
     * Holds the single dialog shown by showAutoDismissAlert, so a new call can replace it.
     */
    private AlertDialog alertDialog = null;
    protected Handler handler = new Handler();
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The dialog is closed only if it is still showing and its activity is not
                // finishing; either way, an exception here is caught and logged.
                if (alertDialog != null && alertDialog.isShowing() &&!BaseFragment.this.getActivity().isFinishing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(e.toString());
            }
        }
    };
    protected void showAutoDismissAlert(String msg, long millis) {

        try {
            if (this.getActivity() == null || this.getActivity().isFinishing())
                return;

            // The pending dismissal is removed before the old dialog is replaced, so a timer from
            // an earlier call cannot close the new dialog early.
            if(alertDialog != null)
            {
                handler.removeCallbacks(dismissDialogTask);
                if(alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }

                alertDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("提示");
            builder.setMessage(msg);
            alertDialog = builder.show();
            // If millis is zero or negative, nothing is posted and the dialog stays open until the
            // user closes it or the next call replaces it.
            if (millis > 0) {
                handler.postDelayed(dismissDialogTask, millis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
        }
    }


    protected void showShortAlert(String msg) {
        showAutoDismissAlert(msg, 1000);
    }


    protected void showToast(String msg) {
        try {
            if (this.getActivity() == null || this.getActivity().isFinishing()) {
                return;
            }
            Toast.makeText(this.getActivity(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.toString());
        }
    }
}
