/*
 * Shows a completion summary built from the launching intent: the "content" string array becomes a
 * multi-line text under a fixed prefix, and "dateNum" fills a number field. The close button
 * finishes without a result, and the share button finishes with RESULT_OK for the caller to act
 * on.
 */
package com.telvenor.ic.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.umeng.analytics.MobclickAgent;

public class FinishMethodActivity extends BaseActivity implements
        View.OnClickListener {

    String method;
    String dateNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        this.setContentView(R.layout.activity_finishmethod);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        String content = "";
        String[] viewContent = this.getIntent().getStringArrayExtra("content");
        // Each entry is prefixed with a newline, so ["a","b"] gives "\na\nb" and every entry
        // starts its own line under the prefix. The "content" extra must be present, because a
        // null array makes this loop throw.
        for (String text : viewContent) {
            content += "\n" + text;
        }
        method = this.getIntent().getStringExtra("method");
        dateNum = this.getIntent().getStringExtra("dateNum");
        TextView contentView = (TextView) this.findViewById(R.id.text_content);
        contentView.setText(getString(R.string.share_finish_prefix) + content);
        TextView numberView = (TextView) this.findViewById(R.id.number);
        numberView.setText(dateNum);
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();
        // Close leaves the default cancelled result, and only share reports RESULT_OK.
        if (id == R.id.btn_close) {
            this.finish();
            System.gc();
        } else if (id == R.id.btn_share) {
            this.setResult(RESULT_OK);
            this.finish();
            System.gc();
        }
    }

}
