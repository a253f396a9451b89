/*
 * Activity that shows the string extra message in a text view and finishes when the dismiss button
 * is pressed. The intent must carry extras, because getExtras() is dereferenced without a check.
 */
package net.solmenex.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldemex.R;

public class ToastActivity extends Activity {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.alert_toast);
		
		String message = this.getIntent().getExtras().getString("message");
		TextView text = (TextView)this.findViewById(R.id.message);
		text.setText(message);
		this.findViewById(R.id.Btn_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish ();
			}
		});		
	}
}
