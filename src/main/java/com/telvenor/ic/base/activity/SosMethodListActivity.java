/*
 * Receives a SosInfo under the "sos" extra, shows its name and explanation in a list header, and
 * lists its methods through SosMethodAdapter. A tapped method is dispatched on its type string.
 * "treatment" opens TreatmentActivity with the method ID. "pianfang" and "yaoshan" first query
 * their table for the record with that ID, render it to HTML with HtmlTemplateLoader, and pass the
 * HTML under "urldata" to TemplateWebViewActivity. Any other type string does nothing.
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
import com.telvenor.ic.base.adapter.SosMethodAdapter;
import com.telvenor.ic.base.util.HtmlTemplateLoader;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosMethod;
import com.telvenor.ic.base.json.YaoShan;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;

/**
 * 适用症状应对方法列表
 * 
 */
public class SosMethodListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String tag = TagUtils.buildTag(SosMethodListActivity.class);

    private ListView listView = null;
    SosInfo sosInfo = null;

    SosMethodAdapter adapter = null;
    private TextView methodNameView = null;
    private TextView methodDetailView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_sos_method);
        Intent intent = getIntent();
        // The rest of onCreate dereferences sosInfo, so this activity must be started with a
        // SosInfo under "sos".
        sosInfo = (SosInfo) intent.getSerializableExtra("sos");

        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.text_title)).setText(R.string.sosString);

        View head = this.getLayoutInflater().inflate(R.layout.sos_method_head, null);
        listView = (ListView) findViewById(R.id.sosmethodlist);

        methodNameView = (TextView) head.findViewById(R.id.methodname);
        methodDetailView = (TextView) head.findViewById(R.id.methoddetail);

        methodNameView.setText(sosInfo.name);
        // Leading and trailing whitespace is trimmed from the explanation before it is shown.
        methodDetailView.setText(sosInfo.explain.trim());

        // The unselectable header occupies position 0, which is why onItemClick subtracts one.
        listView.addHeaderView(head, null, false);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The adapter is built from the whole SosInfo, and clicks fetch rows back through
        // adapter.getMethod.
        adapter = new SosMethodAdapter(this, sosInfo);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            this.finish();
            System.gc();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // This is computed before the header check, so it is -1 for the header but is only used
        // inside the guard; for example, position 2 gives method index 1.
        int methodIndex = position - 1;

        if (position != 0) {
            // 判断当前点击的是哪一项
            // 获取当前项的类型和ID
            SosMethod sosMethod = adapter.getMethod(methodIndex);
            String type = sosMethod.type;
            String ID = sosMethod.ID;

            // Matching is exact and case-sensitive with equals, and a type that matches no branch
            // falls through with no navigation.
            if (type.equals("treatment")) {
                Intent treatmentIntent = new Intent();
                treatmentIntent.putExtra("sosMethod", true);
                // The ID is forwarded unchanged as a string, together with a boolean "sosMethod"
                // flag set to true.
                treatmentIntent.putExtra("treatmentID", ID);
                treatmentIntent.setClass(this, TreatmentActivity.class);
                startActivity(treatmentIntent);
            } else if (type.equals("pianfang")) {
                HtmlTemplateLoader loader = new HtmlTemplateLoader(SosMethodListActivity.this);
                // 跳转到方剂展示页面获取数据库
                PianFang pianFangInfo = null;
                try {
                    QueryBuilder<PianFang, Integer> queryPianFang = app.database.pianFangDao
                            .queryBuilder();
                    // An in clause with a single value matches rows whose ZPFID equals the ID, and
                    // queryForFirst returns the first such row or null when there is none.
                    queryPianFang.where().in("ZPFID", ID);
                    pianFangInfo = queryPianFang.queryForFirst();
                } catch (SQLException e) {
                    // errors are ignored
                }

                // If the query throws or finds nothing, pianFangInfo is still null here and that
                // null is what the renderer receives.
                String urldata = loader.renderPianFangTemplate(pianFangInfo);

                Intent intent = new Intent();
                // The rendered HTML itself, not a URL, is carried in the extra, and
                // TemplateWebViewActivity loads it as data.
                intent.putExtra("urldata", urldata);
                intent.setClass(this, TemplateWebViewActivity.class);
                startActivity(intent);
            } else if (type.equals("yaoshan")) {
                HtmlTemplateLoader loader = new HtmlTemplateLoader(SosMethodListActivity.this);
                // 跳转到药膳展示页面获取数据库
                YaoShan yaoShanInfo = null;
                try {
                    QueryBuilder<YaoShan, Integer> queryYaoShan = app.database.yaoShanDao
                            .queryBuilder();
                    // This is the same single-value lookup as the pianfang branch, here on the
                    // ZYAOSHANID column; failure or no match leaves yaoShanInfo null.
                    queryYaoShan.where().in("ZYAOSHANID", ID);
                    yaoShanInfo = queryYaoShan.queryForFirst();

                } catch (SQLException e) {
                    // errors are ignored
                }
                String urldata = loader.renderYaoShanTemplate(yaoShanInfo);
                Intent intent = new Intent();
                intent.putExtra("urldata", urldata);
                intent.setClass(this, TemplateWebViewActivity.class);
                startActivity(intent);
            }
        }
    }
}
