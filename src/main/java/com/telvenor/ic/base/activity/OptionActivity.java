/*
 * Options screen. It opens the about and reference pages in WebViewActivity, opens the social user
 * center, and holds a reminder checkbox stored in SharedConfig. Both web pages carry the
 * "UMENG_CHANNEL" manifest meta-data value as a channel query parameter, or use a bundled offline
 * page when there is no network. Leaving through the back button or the hardware back key saves
 * the checkbox and sets RESULT_OK only when its value differs from the one loaded in onCreate,
 * which tells the caller the reminder setting changed.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SharedConfig;
import com.telvenor.ic.base.util.MetaDataUtils;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.TagUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 功能选项，设置，关于等功能界面
 *
 */
public class OptionActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = TagUtils.buildTag(OptionActivity.class);
    SharedConfig settings;
    CheckBox alertCheck;
    /**
     * Holds the stored reminder value from when the screen opened, so the exit paths can detect a
     * change.
     */
    boolean initialAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onError(this);
        this.setContentView(R.layout.activity_option);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		settings = SharedConfig.getInstance(activity);
        alertCheck = (CheckBox) this.findViewById(R.id.check_alert);
		initialAlert = settings.isCheckAlert();
        alertCheck.setChecked(initialAlert);

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.text_about) {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("title", getString(R.string.app_name));
            if (NetworkUtils.isNetworkAvailable(activity)) {
                String metaValue = MetaDataUtils.getMetaValue(this, "UMENG_CHANNEL");
                // For a channel value C, the page loaded is the AboutAppURL string followed by
                // "?channel=C".
                i.putExtra("url", getString(R.string.AboutAppURL) + "?channel=" + metaValue);
            } else {
                i.putExtra("url", "file:///android_asset/disconnect.html");
            }

            this.startActivity(i);
        } else if (id == R.id.text_refer) {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("title", getString(R.string.app_name));
            if (NetworkUtils.isNetworkAvailable(activity)) {
                String metaValue = MetaDataUtils.getMetaValue(this, "UMENG_CHANNEL");
                // This one channel gets a bundled local page instead of the remote reference page.
                if ("Android007".equals(metaValue)) {
                    i.putExtra("url", "file:///android_asset/applicationerrorPage.html");
                }else {
                    i.putExtra("url", getString(R.string.ReferAppURL) + "?channel=" + metaValue);
                }
            } else {
                i.putExtra("url", "file:///android_asset/disconnect.html");
            }
            this.startActivity(i);
        } else if (id == R.id.btn_account) {
            // The social service is looked up under the AppName string with the SOCIAL request
            // type.
            UMSocialService control = UMServiceFactory.getUMSocialService(getString(R.string.AppName), RequestType.SOCIAL);
            control.openUserCenter(activity);
        } else if (id == R.id.btn_back) {

            // The checkbox value is written every time, even when it is unchanged.
            settings.setCheckAlert(alertCheck.isChecked());

            // Without a change the caller gets the default cancelled result.
            if(alertCheck.isChecked() != initialAlert) {
                this.setResult(RESULT_OK);
            }
            this.finish();

        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The hardware back key takes the same save-and-report path as the back button, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            settings.setCheckAlert(alertCheck.isChecked());
            if(alertCheck.isChecked() != initialAlert) {
                this.setResult(RESULT_OK);
            }
            this.finish();
            return result;
        }
        // All other keys go through the normal activity handling.
        result = super.onKeyDown(keyCode, event);
        return result;
    }
}
