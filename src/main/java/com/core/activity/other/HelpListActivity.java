/*
 * Lists help topics for several lock models. Tapping a row opens HelpActivity with that model's
 * title and a fixed web address. It extends the plain Activity rather than the shared base class,
 * so it reads nothing from the app object.
 */
package com.core.activity.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.at.lock.R;

public class HelpListActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);
        bindViews();
    }


    /**
     * The back button and all four rows share this activity as their click listener, and onClick
     * tells them apart by view ID.
     */
    private void bindViews() {
        View back = findViewById(R.id.back);
        View layoutHelp0 = findViewById(R.id.layout_help0);
        View layoutHelp1 = findViewById(R.id.layout_help1);
        View layoutHelp2 = findViewById(R.id.layout_help2);
        View layoutHelpAlpha1fr = findViewById(R.id.layout_help_alpha_1fr);

        back.setOnClickListener(this);
        layoutHelp0.setOnClickListener(this);
        layoutHelp1.setOnClickListener(this);
        layoutHelp2.setOnClickListener(this);
        layoutHelpAlpha1fr.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A switch on resource IDs needs them to be compile-time constants, which holds for R
        // fields in an application module but not in a library module.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.layout_help0:
                openHelp("KJ-6113、KJ-6113S", "http://www.vendor.example/mobile/desc/instructions.html");
                break;
            case R.id.layout_help1:
                openHelp("KJ-6113W", "http://www.vendor.example/mobile/desc/6113w/instructions.html");
                break;
            case R.id.layout_help_alpha_1fr:
                openHelp("ALPHA-1FR", "http://www.vendor.example/introduce/ALPHA-1FR");
                break;
            case R.id.layout_help2:
                openHelp("ALPHA1F", "http://www.vendor.example/introduce/alpha1f.html");
                break;
            // A click from any other view is ignored.
            default:
                break;
        }
    }

    /**
     * Puts the title and address under the mTitle and url keys that HelpActivity reads.
     */
    private void openHelp(String title, String url) {
        Intent intent = new Intent(this, HelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mTitle", title);
        bundle.putString("url", url);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }
}
