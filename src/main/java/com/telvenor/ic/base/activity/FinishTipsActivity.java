/*
 * Shows every stored treatment in a list, ordered by the ZDOTIME column, and closes when the
 * confirm button is pressed. The database is queried once in onCreate, and each row is drawn by
 * TreatmentListAdapter.
 */
package com.telvenor.ic.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.adapter.TreatmentListAdapter;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.TagUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.List;

public class FinishTipsActivity extends BaseActivity implements View.OnClickListener{
	private static final String logTag=TagUtils.buildTag(FinishTipsActivity.class);
	private ListView methodList=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.setContentView(R.layout.activity_finishtips);
        methodList=(ListView)this.findViewById(R.id.list_method);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		QueryBuilder<MyTreatment, ?> queryBuilder = null;
		List<MyTreatment> list = null;
		try {
			// The true argument sorts ascending, so earlier ZDOTIME values come first.
			queryBuilder = app.database.myTreatmentDao.queryBuilder().orderBy("ZDOTIME",true);
			list = queryBuilder.query();
			// A null or empty result sets no adapter, and the list stays blank.
			if (list != null && list.size() > 0) {
				TreatmentListAdapter listAdapter = new TreatmentListAdapter(activity,list);
				methodList.setAdapter(listAdapter);
			}
		} catch (SQLException sqlEx) {
		}
		
		
	}

	@Override
	public void onClick(View v) {

		int id=v.getId();
		if(id==R.id.btn_confirm){
			this.finish();
		}
		
	}

}
