package com.renririx.skijumpmania3.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renririx.skijumpmania3.R;

/**
 * A message with an OK button that closes the dialog. setOkButton gives the OK button another text
 * and action; setNoButton shows a second button, which closes the dialog when it has no action.
 */
public class MyDialog extends Dialog {
	private final Button mOkButton;
	private final Button mNoButton;

	public MyDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		((TextView) findViewById(R.id.message_text)).setText(message);
		mOkButton = (Button) findViewById(R.id.ok_button);
		mNoButton = (Button) findViewById(R.id.no_button);
		mOkButton.setOnClickListener(dismissListener());
	}

	public void setOkButton(int textId, View.OnClickListener listener) {
		mOkButton.setText(textId);
		mOkButton.setOnClickListener(listener != null ? listener : dismissListener());
	}

	public void setNoButton(int textId, View.OnClickListener listener) {
		mNoButton.setText(textId);
		mNoButton.setOnClickListener(listener != null ? listener : dismissListener());
		mNoButton.setVisibility(View.VISIBLE);
	}

	public void setMinWidth(int minWidth) {
		findViewById(R.id.dialog_layout).setMinimumWidth(minWidth);
	}

	private View.OnClickListener dismissListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
	}
}
