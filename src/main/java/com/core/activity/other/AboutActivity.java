package com.core.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import unnamed.ResourceProvider;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about2);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        // The provider hands back resource IDs, not values. Text IDs are turned into strings
        // through getResources before they are shown.
        ResourceProvider provider = app.resourceProvider;
        ((ImageView) findViewById(R.id.comp_qrcode)).setImageResource(provider.getQrCodeImage());
        ((TextView) findViewById(R.id.tel)).setText(this.getResources().getString(provider.getCompanyTelRes()));
        ((ImageView) findViewById(R.id.comp_logo)).setImageResource(provider.getAtFeelingImage());
        ((TextView) findViewById(R.id.copyright)).setText(this.getResources().getString(provider.getCopyrightRes()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.url) {
            ResourceProvider provider = app.resourceProvider;
            String url = this.getResources().getString(provider.getUrlRes());
            String title = this.getResources().getString(provider.getCompanyNameRes());

            // The extras use the keys mTitle and url, which HelpActivity reads to set its title
            // and the page it loads.
            Intent intent = new Intent(AboutActivity.this, HelpActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("mTitle", title);
            bundle.putString("url", url);
            intent.putExtras(bundle);
            AboutActivity.this.startActivity(intent);
        }
    }
}
