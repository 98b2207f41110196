/*
 * Fills a titleless dialog from the intent extras and uses one click handler for both buttons. The
 * OK button gets the "ok" extra as its label, or a default label when that extra is missing or
 * empty. The cancel button is shown only when the "cancel" flag is true.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * Dialog-styled alert. Extras: title, msg, ok (button text), cancel (shows a cancel button).
 * OK finishes RESULT_OK with the extras it got; cancel or Back finishes RESULT_CANCELED.
 */
public class AlertActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert);
		Intent it = getIntent();
		((TextView) findViewById(R.id.alert_title)).setText(it.getStringExtra("title"));
		((TextView) findViewById(R.id.alert_msg)).setText(it.getStringExtra("msg"));
		Button ok = (Button) findViewById(R.id.alert_ok);
		String oktext = it.getStringExtra("ok");
		// A null or empty "ok" extra falls back to the built-in label.
		ok.setText(oktext != null && oktext.length() > 0 ? oktext : "确定");
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.alert_cancel);
		cancel.setVisibility(it.getBooleanExtra("cancel", false) ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(this);
		// Preset here because finish reports whatever result was last set, so every exit except OK
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alert_ok) {
			// All incoming extras are copied into the result, so the caller can read back the
			// title and message of the alert that was confirmed.
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
