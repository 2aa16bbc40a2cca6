/*
 * Plays a stored treatment as a paged, step-by-step guide. onCreate loads the treatment named by
 * the "treatmentID" extra, sorts its steps by order, builds one image URL per step and gives them
 * to a ViewPager. Each page selection calls showStep, which shows the step text and, outside SOS
 * mode, starts a PlayTimer whose countdown fields live on the activity. When a timer finishes it
 * moves the pager on, which selects the next page and starts the next timer. After the last step
 * the activity returns RESULT_OK and, if it was opened from a notification, logs at most one
 * completion record per day; SOS mode replaces the countdown with page indicator dots.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.util.DateUtils;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.ImageCache;
import com.telvenor.ic.base.util.TagUtils;
import com.telvenor.ic.base.manager.SyncUploader;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.view.GifView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TreatmentPlayActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String logTag = TagUtils.buildTag(TreatmentPlayActivity.class);

	private Treatment treatment = null;

	private TextView titleView = null;
	private TextView detailView = null;
	private TextView timeView = null;

	private ViewPager viewPager = null;

	private String treatmentId = null;

	Animation slideInAnimation;
	Animation slideInShadowAnimation;

	/**
	 * Set from the "notification" extra; when true, leaving the screen opens MainActivity and
	 * finishing the last step writes a record.
	 */
	boolean fromNotification = false;

	String titleFormat;
	String repeatFormat;
	String lastFormat;
	String minuteSecondFormat;
	String minuteFormat;
	String secondFormat;

	/**
	 * Sorted by ascending order; index i here matches page i of the pager and entry i of
	 * imageUrls.
	 */
	List<Step> steps;

	private final class PlayTimer extends CountDownTimer {

		/**
		 * The underlying timer runs duration + 1 seconds with one-second ticks. With times zero
		 * the step is one countdown of duration seconds. Otherwise duration is split into times
		 * rounds by integer division: times 3 and duration 30 give intervalSeconds 10 and
		 * repeatCount 2, so the display counts 10..1 three times and shows the last round in
		 * lastFormat.
		 */
		public PlayTimer(int times, int duration) {
			super((duration + 1) * 1000, 1000);

			if (times == 0) {
				intervalSeconds = 0;
				remainingSeconds = duration;
				// A duration above a minute is shown at once in minutes and seconds, e.g. 90
				// becomes 1 and 30; shorter ones wait for the first tick.
				if (remainingSeconds > 60) {
					int minutes = remainingSeconds / 60;
					int seconds = remainingSeconds % 60;
					if (seconds == 0) {
						timeView.setText(String.format(minuteFormat, minutes));
					} else {
						timeView.setText(String.format(minuteSecondFormat, minutes, seconds));
					}
				}
			} else {
				repeatCount = times - 1;
				intervalSeconds = duration / times;
				remainingSeconds = intervalSeconds;
			}
		}

		@Override
		public void onFinish() {
			timeView.setText(R.string.finish);

			// Moving to the next page fires onPageSelected, which starts that step's timer; only
			// the last step ends the activity.
			int nextItem = viewPager.getCurrentItem() + 1;
			if (nextItem < imageUrls.size()) {
				viewPager.setCurrentItem(nextItem, true);
			} else {
				if (viewPager != null) {
					viewPager = null;
				}
				setResult(RESULT_OK);
				if (fromNotification) {
					startActivity(new Intent(TreatmentPlayActivity.this, MainActivity.class));
					try {
						QueryBuilder<MyTreatment, Integer> queryBuilder = app.database.myTreatmentDao
								.queryBuilder();
						queryBuilder.where().eq("ZTREATMENTID", treatmentId);
						// Reads the user's copy of the treatment to decide whether today's
						// completion is already logged.
						MyTreatment myTreatment = queryBuilder.queryForFirst();

						String tomorrowDate = DateUtils.getTomorrowDateString();
						// beginDate is set to tomorrow after logging, so a second completion on
						// the same day skips this block and creates no second record.
						if (!myTreatment.beginDate.equals(tomorrowDate)) {
							MyRecord record = new MyRecord();
							record.doTime = new Date();
							// app.todayDate gets a yyyyMMdd stamp only while it is empty; the
							// record's date string reuses it.
							if (TextUtils.isEmpty(app.todayDate)) {
								app.todayDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(
										new Date());
							}
							record.dotimeStr = app.todayDate;
							record.myTreatment = myTreatment;
							app.database.myRecordDao.create(record);
							// The record is saved locally first, then passed to SyncUploader for
							// upload.
							new SyncUploader(context).uploadRecord(record);
							myTreatment.doCount++;
							myTreatment.beginDate = tomorrowDate;
							app.database.myTreatmentDao.update(myTreatment);
						}
					} catch (Exception e) {
						// errors are ignored
					}
				}
				finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Interval mode shows the rounds left and the seconds; single mode shows minutes and
			// seconds above 60 seconds and plain seconds otherwise.
			if (intervalSeconds > 0) {
				if (repeatCount == 0) {
					timeView.setText(String.format(lastFormat, remainingSeconds));
				} else {
					timeView.setText(String.format(repeatFormat, repeatCount, remainingSeconds));
				}
			} else {
				if (remainingSeconds > 60) {
					int minutes = remainingSeconds / 60;
					int seconds = remainingSeconds % 60;
					if (seconds == 0) {
						timeView.setText(String.format(minuteFormat, minutes));
					} else {
						timeView.setText(String.format(minuteSecondFormat, minutes, seconds));
					}
				} else {
					timeView.setText(String.format(secondFormat, remainingSeconds));
				}
			}

			// When a round reaches zero with rounds left, repeatCount falls by one and the counter
			// restarts at intervalSeconds: 1 drops to 0 with repeatCount 2, then resets to 10 with
			// repeatCount 1.
			remainingSeconds--;
			if (remainingSeconds <= 0) {
				if (repeatCount > 0) {
					repeatCount--;
					remainingSeconds = intervalSeconds;
				}
			}
		}
	}

	/**
	 * One page per entry of imageUrls; pages are built on demand, removed when the pager destroys
	 * them, and each view is its own page key.
	 */
	private final class StepPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String url = imageUrls.get(position);
			View view = null;
			// The placeholder layout is used when the URL does not end in gif, jpg or png (in
			// either case), or when it is not in ImageCache and the network is down; otherwise a
			// GifView loads it.
			if (!(url.endsWith("gif") || url.endsWith("GIF") || url.endsWith("jpg") || url.endsWith("JPG") || url
					.endsWith("png") || url.endsWith("PNG"))
					|| ((!ImageCache.isCached(url)) && !NetworkUtils.isNetworkAvailable(context))) {
				view = getLayoutInflater().inflate(R.layout.nonetwork, null);
				container.addView(view);
			} else {
				GifView gifView = new GifView(context);
				gifView.loadImage(url, true);
				container.addView(gifView);
				view = gifView;
			}

			return view;
		}
	}

	private ImageView indicator;
	private ViewGroup indicatorGroup = null;
	private ImageView[] indicators;

	/**
	 * Read from the "sosMethod" extra; in SOS mode no timer runs and progress is shown as dots.
	 */
	boolean sosMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_treatmentplay);

		// Keeps the display on while the steps play.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View rightBtn = findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.GONE);

		sosMode = getIntent().getBooleanExtra("sosMethod", false);

		titleView = (TextView) findViewById(R.id.text_title);
		detailView = (TextView) findViewById(R.id.text_detail);
		timeView = (TextView) findViewById(R.id.text_time);

		slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
		slideInShadowAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_shadow);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);

		titleFormat = getString(R.string.stepplay_title);

		// SOS mode hides the countdown and shows the indicator group; the countdown format strings
		// load only in timed mode.
		if (sosMode) {
			RelativeLayout imageGroup = (RelativeLayout) findViewById(R.id.imagegroup);
			indicatorGroup = (ViewGroup) findViewById(R.id.viewGroup);
			timeView.setVisibility(View.INVISIBLE);
			imageGroup.setVisibility(View.VISIBLE);
		} else {
			repeatFormat = getString(R.string.stepplay_timecountrepeat);
			lastFormat = getString(R.string.stepplay_timecountlast);
			minuteSecondFormat = getString(R.string.stepplay_timecountsinglefenmiao);
			minuteFormat = getString(R.string.stepplay_timecountsinglefen);
			secondFormat = getString(R.string.stepplay_timecountsinglemiao);
		}

		treatmentId = getIntent().getStringExtra("treatmentID");

		fromNotification = getIntent().getBooleanExtra("notification", false);

		try {
			QueryBuilder<Treatment, Integer> queryBuilder = app.database.treatmentDao.queryBuilder();
			queryBuilder.where().eq("ZTREATMENTID", treatmentId);
			treatment = queryBuilder.queryForFirst();
			if (treatment != null) {
				// With no steps the pager gets no adapter and showStep is never called, so the
				// screen stays empty.
				if (treatment.steps == null) {
					return;
				}
				titleView.setText(String.format(titleFormat, 1, treatment.steps.size()));

				steps = new ArrayList<Step>(treatment.steps);

				// Ascending order: a step with order 1 plays before one with order 2.
				Collections.sort(steps, new Comparator<Step>() {

					@Override
					public int compare(Step lhs, Step rhs) {
						return lhs.order - rhs.order;
					}
				});

				if (sosMode) {
					// One 12 by 12 dot per step with a 10 pixel left margin; the first dot starts
					// focused to match page 0.
					indicators = new ImageView[steps.size()];
					for (int i = 0; i < steps.size(); i++) {
						indicator = new ImageView(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
						params.setMargins(10, 0, 0, 0);
						indicator.setLayoutParams(params);
						indicators[i] = indicator;
						if (i == 0) {
							indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
						} else {
							indicators[i].setBackgroundResource(R.drawable.page_indicator);
						}
						indicatorGroup.addView(indicators[i]);
					}
				}

				for (Step step : steps) {
					String url = null;
					// Image source precedence is xuewei, then meridian, then img. Each branch
					// yields a non-empty URL, so each step adds exactly one entry and page indices
					// stay aligned with steps.
					if (!TextUtils.isEmpty(step.xuewei)) {
						url = String.format("http://img.images.example/data/xuewei/%s_4.gif", step.xuewei);
					} else if (!TextUtils.isEmpty(step.meridian)) {
						url = String.format("http://img.images.example/data/xuewei/%s.gif", step.meridian);
					} else {
						url = "http://img.images.example/data/jiankangrenwu/" + step.img;
					}

					if (!TextUtils.isEmpty(url)) {
						imageUrls.add(url);
					}
				}

				viewPager.setAdapter(new StepPagerAdapter());
				// Starts the first step here; later steps start from onPageSelected.
				showStep(0);

			}
		} catch (SQLException e) {
			// errors are ignored
		}
	}

	/**
	 * Filled in onCreate, one URL per sorted step; the adapter reads it and onFinish uses its size
	 * to detect the last page.
	 */
	ArrayList<String> imageUrls = new ArrayList<String>();

	@Override
	public void onClick(View v) {
		// Left button drops the pager reference, opens MainActivity when launched from a
		// notification, and finishes without setting a result.
		switch (v.getId()) {
			case R.id.btn_left:
				if (viewPager != null) {
					viewPager = null;
				}
				if (fromNotification) {
					startActivity(new Intent(this, MainActivity.class));
				}
				finish();
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		showStep(position);

		if (sosMode) {
			// Marks the selected dot focused and resets every other dot.
			for (int i = 0; i < indicators.length; i++) {
				indicators[position].setBackgroundResource(R.drawable.page_indicator_focused);
				if (position != i) {
					indicators[i].setBackgroundResource(R.drawable.page_indicator);
				}
			}
		}
	}

	/**
	 * Countdown state shared with the current PlayTimer. Its constructor sets intervalSeconds and
	 * remainingSeconds (and repeatCount when times is non-zero), and onTick changes them every
	 * second.
	 */
	private int intervalSeconds = 0;
	private int repeatCount = 1;
	private int remainingSeconds = 100;
	PlayTimer timer;

	/**
	 * Shows the step text with a slide-in animation and a "step n of total" title. In timed mode
	 * any running timer is cancelled before a new one starts, since both would write the same
	 * countdown fields.
	 */
	private void showStep(final int stepIndex) {
		Step step = steps.get(stepIndex);
		detailView.setText(step.content);
		detailView.startAnimation(slideInAnimation);

		titleView.setText(String.format(titleFormat, stepIndex + 1, treatment.steps.size()));
		if (!sosMode) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new PlayTimer(step.times, step.duration);
			timer.start();
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks and onFinish, which would otherwise update views and
		// start activities after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
