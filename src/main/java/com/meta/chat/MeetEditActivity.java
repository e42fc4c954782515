/*
 * Screen for entering a meet subject: tapping one of eight preset views copies its text into the
 * input field and marks only that preset as selected. The right title button returns whatever the
 * field holds, preset or typed, as the "subject" extra with result code 1.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qianshoulian.app.R;

public class MeetEditActivity extends TitleBarActivity implements View.OnClickListener {

	/**
	 * Ids of the preset views; initView and onClick both loop over this array, so a new preset
	 * only needs its id added here.
	 */
	private int[] subjectIds = new int[]{
			R.id.tv_subject_1,
			R.id.tv_subject_2,
			R.id.tv_subject_3,
			R.id.tv_subject_4,
			R.id.tv_subject_5,
			R.id.tv_subject_6,
			R.id.tv_subject_7,
			R.id.tv_subject_8,
			};
	private EditText  subjectInput;
	

	@Override
	protected void initView() {

		subjectInput = (EditText)findViewById(R.id.et_subject);
		subjectInput.setOnClickListener(this);
		for(int i =0;i <subjectIds.length ; i++){
			((TextView)findViewById(subjectIds[i])).setOnClickListener(this);
		}
		showTitle("");

		setRightButtonText("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("subject",subjectInput.getText().toString());
				// Result code 1 with the "subject" extra is the only result this screen sets
				// before it finishes.
				setResult(1,i);
				MeetEditActivity.this.finish();
			}
		});

	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_meet_edit);
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	@Override
	protected void loadData() {
		// The keyboard is shown as soon as the screen opens so the subject can be typed straight
		// away.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onClick(View v) {

		// Selection is exclusive: the tapped preset is selected and every other is cleared.
		// Tapping the input field matches no preset id, so it clears all presets but keeps the
		// text.
		for (int i = 0; i <subjectIds.length ; i++) {
			if(v.getId()==subjectIds[i]){

				subjectInput.setText("");
				subjectInput.setText(((TextView) findViewById(subjectIds[i])).getText().toString());
				// Puts the cursor after the copied text so further typing appends to it.
				subjectInput.setSelection(((TextView) findViewById(subjectIds[i])).getText().toString().length());
				findViewById(subjectIds[i]).setSelected(true);
			}else {

				findViewById(subjectIds[i]).setSelected(false);
			}
		}
	}

}
