/*
 * Shows the tags stored in the database as a checklist in an expandable list, one section per tag
 * type 1 to 4, and lets the user tick and untick them. Ticks are tracked in selectedTagIds and
 * improveTagIds, and the tag models, sections and type3CheckedCount are shared by onCreate, the
 * adapter, the click handlers and the scoring methods. onCreate must fill tags and selectedTagIds
 * before any click or submit. Submit runs a CallbackAsyncTask whose background step computes a
 * score, per-property ratios and ranked treatments, saves them through DataGenerator, and then
 * returns the results to the caller or opens ResultActivity.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.manager.DataGenerator;
import com.telvenor.ic.base.util.CallbackAsyncTask;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.TroubleTest;
import com.telvenor.ic.base.view.ExplainPopup;
import com.telvenor.ic.base.view.LoadingDialog;
import com.telvenor.ic.base.view.TestItemHolder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the list's child-click listener and as the click handler for the left and submit
 * buttons, dispatching on the view ID.
 */
public class TestActivity extends BaseActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener {
	private static final String TAG = TagUtils.buildTag(TestActivity.class);
	ExpandableListView listView;
	View headerView;
	View footerView;
	List<Tag> tags;
	/**
	 * Holds the checked tag IDs. It is seeded from the saved JSON, changed by onChildClick and
	 * updateType3Group, sorted in place on submit and returned as "selectTag".
	 */
	ArrayList<Integer> selectedTagIds;
	/**
	 * Holds the IDs unticked in this session. Re-ticking a tag removes one occurrence of its ID
	 * again.
	 */
	ArrayList<Integer> improveTagIds;
	MyTrouble myTrouble;
	Trouble trouble;
	/**
	 * Pairs each header text with its rows. Entries are added in type order 1 to 4, and only for
	 * types that have at least one tag, so group positions are indexes into this list.
	 */
	List<Pair<String, List<TroubleTest>>> sections;
	TestListAdapter adapter;
	ImageView submitButton;
	ExplainPopup explainPopup;
	boolean dirty = false;
	/**
	 * This is recomputed on every computeMinScore call and is left at 0 when nothing is checked.
	 */
	int maxTagType = 0; // 最严重的属于第几组的
	/**
	 * The count is seeded in onCreate from the saved selection, kept in step by updateType3Group,
	 * and read by getGroupCount.
	 */
	int type3CheckedCount = 0; // 第三组选中的个数
	boolean isFirstTest = false;
	LoadingDialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_test);
		loadingDialog = new LoadingDialog(this);
		TextView titleView = (TextView) findViewById(R.id.text_title);
		// With the isShare extra set, the share panel opens at once with the share text as its
		// content.
		if (getIntent().getBooleanExtra("isShare", false)) {
			final String shareStr = getString(R.string.TestController_shareRecord);
			UMSocialService mController = UMServiceFactory
					.getUMSocialService(shareStr, RequestType.SOCIAL);
			mController.setShareContent(shareStr);
			mController.openShare(context, false);
		}
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		headerView = getLayoutInflater().inflate(R.layout.header_test,
				null);
		footerView = getLayoutInflater().inflate(R.layout.footer_test,
				null);
		TextView warningView = (TextView) footerView
				.findViewById(R.id.text_warning);
		submitButton = (ImageView) footerView.findViewById(R.id.btn_submit);
		listView = (ExpandableListView) findViewById(R.id.testlistview);
		// The header and footer are added before setAdapter, which older Android versions require.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setOnChildClickListener(this);
		// Returning true consumes header taps, so a section cannot be collapsed by tapping it.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		isFirstTest = getIntent().getBooleanExtra("FIRST", false);
		explainPopup = new ExplainPopup(context) {
			@Override
			protected void layoutPopup(Rect anchorRect, View popupView) {
				popupView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The popup is measured at the exact full width, so its measured height reflects
				// text wrapping at that width.
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
						widthPixels, View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
				popupView.measure(widthMeasureSpec, heightMeasureSpec);
				int popupHeight = popupView.getMeasuredHeight();

				// show above the anchor when there is more room there
				boolean showUp = 0 < anchorRect.top - (screenHeight - anchorRect.bottom);
				// For example, with the anchor spanning 900 to 960 on a 1280 screen, there are 900
				// pixels above and 320 below. The popup therefore goes above at y = 900 −
				// popupHeight + 8, overlapping the anchor by 8 pixels.
				popupY = showUp ? anchorRect.top - popupHeight + 8
						: anchorRect.bottom - 8;

				showAbove = showUp;
				flags |= FLAG_DISMISS_OUTSIDE;
			}
		};
		explainPopup.setLayout(R.layout.explain_popupview);
		try {
			// Only the first trouble row is read, and its warning fills the footer text.
			trouble = app.database.troubleDao.queryBuilder().queryForFirst();
			if (trouble != null)
				warningView.setText(trouble.warning);
			try {
				tags = app.database.tagDao.queryForAll();
				myTrouble = app.database.myTroubleDao.queryBuilder()
						.queryForFirst();
				if (myTrouble != null) {
					TypeReference<ArrayList<Integer>> typeRef = new TypeReference<ArrayList<Integer>>() {
					};
					// The saved selection is stored as a JSON array of tag IDs, for example [3,7].
					selectedTagIds = JsonHelper.getInstance().fromJson(
							myTrouble.lasttags, typeRef);
				}
				// This covers both no saved record and a JSON value that reads back as null, so
				// later code can call methods on the list.
				if (selectedTagIds == null)
					selectedTagIds = new ArrayList<Integer>();
				improveTagIds = new ArrayList<Integer>();
				dirty = false;
				List<TroubleTest> section1Rows = new ArrayList<TroubleTest>();
				List<TroubleTest> section2Rows = new ArrayList<TroubleTest>();
				List<TroubleTest> section3Rows = new ArrayList<TroubleTest>();
				List<TroubleTest> section4Rows = new ArrayList<TroubleTest>();
				sections = new ArrayList<Pair<String, List<TroubleTest>>>();
				boolean hasTagOfType3Checked = false;
				// Each tag becomes a row that starts checked when its ID is in the saved
				// selection. Tags whose type is not 1 to 4 get no row.
				for (Tag tag : tags) {
					TroubleTest test = new TroubleTest();
					test.checked = selectedTagIds.contains(tag.tagID);
					test.explain = tag.explain;
					test.score = tag.score;
					test.tag = tag.tag;
					test.troubleID = tag.trouble.troubleID;
					test.tagID = tag.tagID;
					test.orderID = tag.orderId;
					switch (tag.type) {
					case 1:
						section1Rows.add(test);
						break;
					case 2:
						section2Rows.add(test);
						break;
					case 3:
						section3Rows.add(test);
						if (test.checked) {
							type3CheckedCount++;
							hasTagOfType3Checked = true;
						}
						break;
					case 4:
						section4Rows.add(test);
						break;
					}
				}
				// Each non-empty section is sorted by orderID before it is appended, so sections
				// keep type order.
				if (section1Rows.size() > 0) {
					Collections.sort(section1Rows, orderComparator);
					Pair<String, List<TroubleTest>> sec1Pair = new Pair<String, List<TroubleTest>>(
							getString(R.string.TestController_DescForTagType1),
							section1Rows);
					sections.add(sec1Pair);
				}
				if (section2Rows.size() > 0) {
					Collections.sort(section2Rows, orderComparator);
					Pair<String, List<TroubleTest>> sec2Pair = new Pair<String, List<TroubleTest>>(
							getString(R.string.TestController_DescForTagType2),
							section2Rows);
					sections.add(sec2Pair);
				}
				if (section3Rows.size() > 0) {
					Collections.sort(section3Rows, orderComparator);
					Pair<String, List<TroubleTest>> sec3Pair = new Pair<String, List<TroubleTest>>(
							getString(R.string.TestController_DescForTagType3),
							section3Rows);
					sections.add(sec3Pair);
				}
				if (section4Rows.size() > 0) {
					Collections.sort(section4Rows, orderComparator);
					Pair<String, List<TroubleTest>> sec4Pair = new Pair<String, List<TroubleTest>>(
							getString(R.string.TestController_DescForTagType4),
							section4Rows);
					sections.add(sec4Pair);
				}
				adapter = new TestListAdapter();
				listView.setAdapter(adapter);
				// Groups 0 and 1 are always expanded and group 2 when there are more than two
				// sections. Group 3 is expanded only when a type-3 tag starts checked, matching
				// getGroupCount, which leaves it out otherwise.
				listView.expandGroup(0);
				listView.expandGroup(1);
				if (sections.size() > 2) {
					listView.expandGroup(2);
					if (hasTagOfType3Checked) {
						listView.expandGroup(3);
					}
				}
			} catch (SQLException e) {
				// errors are ignored
			}

			// With no saved record, or a nonzero trail, the greeting title is shown and both back
			// controls are hidden.
			if (myTrouble == null || myTrouble.trail != 0) {
				titleView.setText(R.string.hello);
				findViewById(R.id.btn_left).setVisibility(View.GONE);
				findViewById(R.id.back_icon).setVisibility(View.GONE);
			} else {
				titleView.setText(R.string.TestController_title);
			}
			// The resource string acts as a flag. Submit is enabled when at least one tag is
			// checked or when an answer is not required.
			final boolean mustAnswer = getString(
					R.string.TestController_MustAnswered).equals("true");
			submitButton
					.setEnabled(selectedTagIds.size() > 0 || !mustAnswer);
		} catch (SQLException e) {
			// errors are ignored
		}
	}

	/**
	 * Exposes sections as groups and their TroubleTest rows as children, reading the activity's
	 * fields on every call.
	 */
	public final class TestListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getTest(groupPosition, childPosition);
		}

		@Override
		public int getGroupCount() {
			// For example, with four sections and no type-3 tag checked, this returns 3. After the
			// first type-3 tick it returns 4.
			int count = sections.size();
			// the fourth group is hidden while nothing in the third group is checked
			if (count > 2 && type3CheckedCount <= 0) {
				count = count - 1;
			}
			return count;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return sections.get(groupPosition).second.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		public TroubleTest getTest(int groupPosition, int childPosition) {
			return sections.get(groupPosition).second.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group IDs are simply positions, and hasStableIds reports true.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Recycled header views are reused, and only their text is reset.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.header_section_test, null);
			}
			TextView headerTextView = (TextView) convertView
					.findViewById(R.id.text_section);
			headerTextView.setText(sections.get(groupPosition).first);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final TestItemHolder holder;
			// A TestItemHolder is kept in the view tag so that recycled rows skip findViewById
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item_test, null);
				holder = new TestItemHolder(context, convertView);
				convertView.setTag(holder);
			} else {
				holder = (TestItemHolder) convertView.getTag();
			}
			// The divider shows only under the last row of each group.
			if (isLastChild) {
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.GONE);
			}

			final TroubleTest item = sections.get(groupPosition).second
					.get(childPosition);
			holder.titleText.setText(item.tag);
			// The checkbox is reset from the model on every bind because row views are recycled.
			// onChildClick keeps the model in step with each tap.
			holder.checkBox.setChecked(item.checked);
			// A new listener is set on every bind so that it captures this row's item. A recycled
			// view then explains the right tag.
			holder.explainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					explainPopup.explainText = item.explain;
					explainPopup.show(v);
				}
			});
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private Comparator<TroubleTest> orderComparator = new Comparator<TroubleTest>() {
		@Override
		public int compare(TroubleTest lhs, TroubleTest rhs) {
			// Sorts rows by ascending orderID: a negative result puts lhs first.
			return lhs.orderID - rhs.orderID;
		}
	};


	private CallbackAsyncTask.TaskCallback submitCallback = new CallbackAsyncTask.TaskCallback() {
		// Carries the score from the background step to onPostExecute.
		int score = 95;

		@Override
		public void onBackground() {
			score = calculateAndSaveResult();
		}

		@Override
		public void onPreExecute() {
			loadingDialog.show(R.string.loadingresult);
		}

		@Override
		public void onPostExecute() {
			loadingDialog.dismiss();
			// On a first test this opens ResultActivity and reports RESULT_FIRST_USER. Otherwise
			// it returns the score, the selected IDs and the unticked IDs with RESULT_OK.
			if (isFirstTest) {
				Intent intent = new Intent(TestActivity.this,
						ResultActivity.class);
				intent.putExtra("test", true);
				startActivity(intent);
				setResult(RESULT_FIRST_USER);
			} else {
				Intent exData = new Intent();
				exData.putExtra("score", score);
				exData.putExtra("selectTag", selectedTagIds);
				exData.putExtra("improveTag", improveTagIds);
				setResult(RESULT_OK, exData);
			}
			if (listView != null) {
				listView = null;
			}
			TestActivity.this.finish();
			tags = null;
			adapter = null;
			sections = null;
		}

	};

	@Override
	protected void onDestroy() {
		// Dismisses the dialog so that it does not outlive the activity's window.
		loadingDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_left) {
			finish();
			tags = null;
			adapter = null;
			sections = null;
		} else if (id == R.id.btn_submit) {
			// Each submit tap creates and runs a new task.
			CallbackAsyncTask submitTask = new CallbackAsyncTask(
					submitCallback);
			submitTask.execute();
		}
	}

	/**
	 * Splits each tag's property on commas. A bare item adds 1 to its key's total, and 1/n to its
	 * checked share when the tag is checked, where n is the item count. A "key:value" item adds
	 * the value to both. For example, tag A "x,y" checked and tag B "x" unchecked give totals x=2,
	 * y=1 and shares x=0.5, y=0.5, so the ratios are x=0.25, y=0.5.
	 */
	private Map<String, Double> computePropertyRatios() {
		final String itemSeparator = ",";
		final String keyValueSeparator = ":";
		Map<String, Double> counts = new HashMap<String, Double>();
		Map<String, Double> checkCounts = new HashMap<String, Double>();
		for (Tag tag : tags) {
			if (!TextUtils.isEmpty(tag.property)) {
				String[] keyValuePairs = tag.property.split(itemSeparator);
				final int count = keyValuePairs.length;
				final boolean checked = selectedTagIds.contains(tag.tagID);
				for (String kv : keyValuePairs) {
					if (!TextUtils.isEmpty(kv)) {
						String[] set = kv.split(keyValueSeparator);
						if (set != null) {
							// An item with more than one colon matches neither branch and is
							// skipped.
							if (set.length == 1) {
								String key = kv;
								if (counts.containsKey(key)) {
									counts.put(key, counts.get(key) + 1);
								} else {
									counts.put(key, 1d);
								}

								if (checked) {
									if (checkCounts.containsKey(key)) {
										checkCounts.put(key, checkCounts
												.get(key) + (1d / count));
									} else {
										checkCounts.put(key, (1d / count));
									}
								}
							} else if (set.length == 2) {
								String key = set[0];
								double value = Double.valueOf(set[1]);
								if (counts.containsKey(key)) {
									counts.put(key, counts.get(key) + value);
								} else {
									counts.put(key, value);
								}

								if (checked) {
									if (checkCounts.containsKey(key)) {
										checkCounts.put(key, checkCounts.get(key) + value);
									} else {
										checkCounts.put(key, value);
									}
								}
							}

						}
					}
				}
			}
		}
		Map<String, Double> result = new HashMap<String, Double>();
		// Only keys with a checked share appear. Their totals always exist because both maps are
		// updated together.
		for (String key : checkCounts.keySet()) {
			result.put(key, checkCounts.get(key) / counts.get(key));
		}
		return result;

	}

	/**
	 * Adds each checked tag's score, times a weight, to a base score. The base score and weights
	 * are chosen by the most severe checked type. For example, checked type-1 and type-3 tags
	 * scoring −4 and −10 give 75 + 0.15×(−4) + 1×(−10) = 64.4, which rounds to 64. With nothing
	 * checked the result is 95.
	 */
	private int computeMinScore() {
		List<Tag> checkedTags = new ArrayList<Tag>();
		maxTagType = 0;
		for (Tag tag : tags) {
			if (selectedTagIds.contains(tag.tagID)) {
				checkedTags.add(tag);
				if (maxTagType < tag.type) {
					maxTagType = tag.type;
				}
			}
		}
		double baseScore = 95;
		double ratioA = 0.15d;
		double ratioB = 0.25d;
		double ratioC = 0.35d;
		if (maxTagType == 1) {
			baseScore = 95;
			ratioA = 1d;
			ratioB = 0.25d;
			ratioC = 0.35d;
		} else if (maxTagType == 2) {
			baseScore = 85;
			ratioA = 0.15d;
			ratioB = 1d;
			ratioC = 0.35d;
		} else if (maxTagType == 3) {
			baseScore = 75;
			ratioA = 0.15d;
			ratioB = 0.25d;
			ratioC = 1d;
		} else if (maxTagType == 4) {
			baseScore = 65;
			ratioA = 0.15d;
			ratioB = 0.25d;
			ratioC = 0.35d;
		}
		double result = baseScore;
		for (Tag tag : checkedTags) {
			int type = tag.type;
			double score = tag.score;
			// Types other than 1 to 4 get weight 0, and type 4 always gets weight 1.
			double ratio = 0d;
			if (type == 1) {
				ratio = ratioA;
			} else if (type == 2) {
				ratio = ratioB;
			} else if (type == 3) {
				ratio = ratioC;
			} else if (type == 4) {
				ratio = 1d;
			}
			result += (ratio * score);
		}
		// The floor from MinScore applies only when MinScoreOfType names the current maxTagType,
		// and only for types 2 to 4. Otherwise it stays 0.
		int minScore = 0;
		// 第几组最轻得分
		switch (maxTagType) {
		case 4:
			if ("4".equals(getString(R.string.MinScoreOfType))) {
				minScore = Integer.valueOf(getString(R.string.MinScore));
			}
			break;
		case 3:
			if ("3".equals(getString(R.string.MinScoreOfType))) {
				minScore = Integer.valueOf(getString(R.string.MinScore));
			}
			break;
		case 2:
			if ("2".equals(getString(R.string.MinScoreOfType))) {
				minScore = Integer.valueOf(getString(R.string.MinScore));
			}
			break;
		default:
			break;
		}
		return (int) Math.round(result < minScore ? minScore : result);
	}

	private Comparator<Pair<Integer, Treatment>> treatmentComparator = new Comparator<Pair<Integer, Treatment>>() {
		@Override
		public int compare(Pair<Integer, Treatment> lhs,
				Pair<Integer, Treatment> rhs) {
			// Orders pairs by descending score. Ties go by descending methodName, so (5,"b") comes
			// before (5,"a"), which comes before (3,…).
			return lhs.first < rhs.first ? 1 : lhs.first > rhs.first ? -1
					: rhs.second.methodName.compareTo(lhs.second.methodName);
		}
	};

	private List<Pair<Integer, Treatment>> buildTreatments() {
		// With nothing selected, the trouble's own tag IDs, sorted, are scored instead.
		List<Integer> testTagIds = selectedTagIds;
		if (testTagIds.size() == 0) {
			testTagIds = new ArrayList<Integer>();
			for (Tag tag : trouble._tags) {
				testTagIds.add(tag.tagID);
			}
			Collections.sort(testTagIds);
		}
		List<Pair<Integer, Treatment>> result = new ArrayList<Pair<Integer, Treatment>>();
		try {
			List<Treatment> treatments = app.database.treatmentDao
					.queryBuilder().orderBy("ZTREATMENTID", true).query();
			for (Treatment treatment : treatments) {
				// Only treatments with a positive score for these IDs are kept. Each score is then
				// reduced by its selectedCount.
				int score = treatment.getScoreFor(testTagIds);
				if (score > 0) {
					score = score - treatment.selectedCount;
					Pair<Integer, Treatment> pair = new Pair<Integer, Treatment>(
							score, treatment);
					result.add(pair);
				}
				// The list is sorted again after each treatment, so it ends in comparator order. A
				// database error leaves whatever was collected.
				Collections.sort(result, treatmentComparator);
			}
		} catch (SQLException e) {
			// errors are ignored
		}
		return result;
	}

	/**
	 * Runs on the background thread of CallbackAsyncTask and returns the score that onPostExecute
	 * reports.
	 */
	private int calculateAndSaveResult() {
		// Sorting makes the JSON match the saved lasttags whatever order the tags were ticked in.
		// The sorted list is also what onPostExecute returns.
		Collections.sort(selectedTagIds);
		Date now = new Date();
		// getTime values are in milliseconds, so the repeat window is 604800 ms, about ten
		// minutes. A repeat with the same selection returns the stored score without saving
		// anything.
		if (myTrouble != null && myTrouble.lasttags != null
				&& myTrouble.lasttags
						.equals(JsonHelper.getInstance().toJson(selectedTagIds))
				&& now.getTime() - myTrouble.lastTestTime.getTime() < 604800L) {
			// 重复提交
			return myTrouble.lastscore;
		}

		// This runs first so that maxTagType is current. The ratio and treatment steps read only
		// tags, selectedTagIds and the database.
		int minScore = computeMinScore();
		Map<String, Double> propertyRatios = computePropertyRatios();
		List<Pair<Integer, Treatment>> treatmentPairs = buildTreatments();

		DataGenerator dataGenerator = new DataGenerator(this);
		dataGenerator.tagIDs = selectedTagIds;
		dataGenerator.testTime = now;
		MyTrouble trouble = dataGenerator.getOrCreateTrouble(
				dataGenerator.createUser(), minScore);
		// Two treatments are saved unless the score is 75 or lower, in which case TreamentDoCount
		// sets the number.
		int howManyTreatment = 2;
		if (minScore <= 75)
			howManyTreatment = Integer
					.valueOf(getString(R.string.TreamentDoCount));
		dataGenerator.saveTestResult(minScore, trouble, dataGenerator
				.createTreatments(trouble, treatmentPairs, howManyTreatment),
				propertyRatios);
		try {
			// The saved record becomes myTrouble and is written back, so the next duplicate check
			// compares against it.
			myTrouble = trouble;
			app.database.myTroubleDao.update(myTrouble);
		} catch (SQLException e) {
			// errors are ignored
		}
		return minScore;

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Toggles the tapped row's own checkbox, then copies its state into the model.
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		checkBox.toggle();
		TroubleTest test = adapter.getTest(groupPosition, childPosition);
		test.checked = checkBox.isChecked();
		int tagId = test.tagID;
		// The direction is chosen by membership in selectedTagIds, not by the checkbox. A listed
		// ID moves to improveTagIds; an unlisted one is added and one copy is dropped from
		// improveTagIds.
		if (selectedTagIds.contains(tagId)) {
			// The ID is boxed so that remove(Object) runs rather than remove(int index).
			Integer i = Integer.valueOf(tagId);
			selectedTagIds.remove(i);
			improveTagIds.add(i);
		} else {
			selectedTagIds.add(tagId);
			improveTagIds.remove(Integer.valueOf(tagId));
		}
		// Position 2 is treated as the third section, whose ticks reveal or hide the fourth.
		if (groupPosition == 2) {
			updateType3Group(checkBox.isChecked());
		}
		final boolean mustAnswer = getString(
				R.string.TestController_MustAnswered).equals("true");
		submitButton.setEnabled(selectedTagIds.size() > 0
				|| !mustAnswer);
		return true;
	}

	/**
	 * The first tick notifies the adapter so that getGroupCount grows, then expands group 3. The
	 * last untick clears every row of sections.get(3), moves their IDs from selected to unticked,
	 * and notifies the adapter, which hides the group again.
	 */
	private void updateType3Group(boolean checked) {
		if (checked) {
			type3CheckedCount++;
			if (type3CheckedCount == 1) {
				adapter.notifyDataSetChanged();
				listView.expandGroup(3);
			}
		} else {
			type3CheckedCount--;
			if (type3CheckedCount == 0) {
				int nextGroupCount = sections.get(3).second.size();
				for (int i = 0; i < nextGroupCount; i++) {
					TroubleTest test = sections.get(3).second.get(i);
					test.checked = false;
					int tagId = test.tagID;
					if (selectedTagIds.contains(tagId)) {
						Integer boxedTagId = Integer.valueOf(tagId);
						selectedTagIds.remove(boxedTagId);
						improveTagIds.add(boxedTagId);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

}
