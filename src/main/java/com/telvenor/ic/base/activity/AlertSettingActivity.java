/*
 * Lets the user change a treatment's reminder time and switch its alarm on or off, then returns
 * the changes to the caller as result extras. onCreate reads the time string, the
 * "stopnotification" flag and the treatment id from the launching intent. The change-time button
 * opens a TimePicker that starts at a time already picked or at the original time. The confirm
 * button reads the picker's time, schedules or cancels the alarm through AlarmScheduler only when
 * the checkbox disagrees with the incoming flag, and finishes with RESULT_OK.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.IntPair;
import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.view.TimePicker;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户选择方案之后的提醒设置
 *
 */
public class AlertSettingActivity extends BaseActivity implements
        View.OnClickListener{
	private TextView timeText=null;
	private CheckBox alertCheck=null;
	private TimePicker timePicker;
	private IntPair originalTime=null;
	private IntPair pickedTime=null;
	/**
	 * 1 means the alarm is off and 0 means it is on, so the checkbox is checked exactly when this
	 * is 0.
	 */
	private int stopNotification=0;
	private String treatmentId=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		this.setContentView(R.layout.activity_alertsetting);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		((TextView)this.findViewById(R.id.text_title)).setText(R.string.alertsetting);
		
		Intent sourceIntent=this.getIntent();
		String doTime=sourceIntent.getStringExtra("doTime");
		stopNotification=sourceIntent.getIntExtra("stopnotification", 0);
		treatmentId=sourceIntent.getStringExtra("treatmentID");
		
		alertCheck=(CheckBox)this.findViewById(R.id.check_alert);
		alertCheck.setChecked(stopNotification==0);
		timeText=(TextView)this.findViewById(R.id.text_time_alert);
		timeText.setText(doTime);
		// The parsed incoming time is the baseline for spotting a changed time and the default
		// start of the picker.
		originalTime=AlarmScheduler.parseTime(doTime);

		timePicker=new TimePicker(activity, timeText);
		
		

	}

	
	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.btn_changetime) {
			if(pickedTime==null){
				timePicker.show(originalTime);
			}else{
				timePicker.show(pickedTime);
			}
			
			
		}else if(id == R.id.btn_left){
			finish();

		} else if (id == R.id.btn_right) {

			Intent resultIntent=new Intent();
			// When the picker holds no time, this branch adds no "doTime" extra and the original
			// time stays in force.
			pickedTime = timePicker.selectedTime;
			if(pickedTime!=null){
				
				// Only a time that differs from the original is returned, and originalTime takes
				// the new value.
				if(!pickedTime.equals(originalTime)){
					originalTime=pickedTime;
					String doTime=AlarmScheduler.formatTime(originalTime);
					resultIntent.putExtra("doTime", doTime);
				}
				
			}
			
			boolean alertChecked=alertCheck.isChecked();
			if(alertChecked){
				// An alarm is scheduled only on the off-to-on change, with the incoming flag 1 and
				// the box now checked; an alarm that was already on is left as it is.
				if(stopNotification==1){
					// 如果pickedTime为空
					if(pickedTime==null) {
						// With no picked time, the original time is used for the new alarm and is
						// also returned, so the caller gets the time the alarm was set for.
						pickedTime = originalTime;
						String doTime = AlarmScheduler.formatTime(originalTime);
						resultIntent.putExtra("doTime", doTime);
					}
					AlarmScheduler.scheduleRepeatingAlarm(this, pickedTime, treatmentId);
					resultIntent.putExtra("stopnotification", 0);
				}
				
			}else{
				// The on-to-off change cancels this treatment's alarm and reports flag 1 to the
				// caller.
				if(stopNotification==0){
					AlarmScheduler.cancelAlarm(this, treatmentId);
					resultIntent.putExtra("stopnotification", 1);
				}
				
			}
			
			// RESULT_OK is sent even when the intent carries no extras, so the caller has to check
			// which extras are present.
			this.setResult(RESULT_OK, resultIntent);
			this.finish();

		}
		
		
		
		

	}
	
	

}
