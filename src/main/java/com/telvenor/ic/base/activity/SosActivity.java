/*
 * Shows SOS entries read from the local database in a list under a non-clickable header, and opens
 * SosMethodListActivity for the tapped entry. The list passed to the adapter is the same sosInfos
 * list that onItemClick indexes into. Because the header takes list position 0, every click
 * position is shifted down by one before lookup.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.adapter.SosInfoAdapter;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.json.SosInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * SOS列表页面
 *
 */
public class SosActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String tag = TagUtils.buildTag(SosActivity.class);

    private ListView listView = null;
    private List<SosInfo> sosInfos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_sos);

        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.text_title)).setText(R.string.sosString);

        listView = (ListView) findViewById(R.id.soslist);

        // The empty list is the fallback: if the DAO is absent or queryForAll throws, the adapter
        // still receives a non-null, empty list.
        sosInfos = new ArrayList<SosInfo>();
        SosInfoAdapter adapter = null;
        try {
            if (app.database.sosInfoDao != null) {
                sosInfos = app.database.sosInfoDao.queryForAll();
            }
        } catch (Exception e) {
            // errors are ignored
        }
        adapter = new SosInfoAdapter(this, sosInfos);

        View headView = this.getLayoutInflater().inflate(R.layout.head_sos, null);
        // Passing false makes the header unselectable, and it sits at position 0, so data row n
        // appears at list position n + 1.
        listView.addHeaderView(headView, null, false);

        // On older Android versions the header must be added before setAdapter, which is why the
        // header step comes first.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    @Override
    public void onClick(View v) {
        // Only the left title button is handled; it finishes the activity and then requests
        // garbage collection and finalization.
        if (v.getId() == R.id.btn_left) {
            this.finish();
            System.gc();
            System.runFinalization();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0) {
            // Subtracting one maps the list position back to the data index; for example, position
            // 3 reads sosInfos.get(2).
            SosInfo sosInfo = sosInfos.get(position - 1);
            Intent intent = new Intent(this, SosMethodListActivity.class);
            // The entry travels as a Serializable extra under "sos", the key SosMethodListActivity
            // reads back with getSerializableExtra.
            intent.putExtra("sos", sosInfo);
            startActivity(intent);
        }
    }
}
