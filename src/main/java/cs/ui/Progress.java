/*
 * Wraps an AlertDialog around an inflated progress layout whose message label can be changed
 * before or after showing. The builder is turned into a dialog on the first show, which cannot be
 * cancelled by touching outside or by the back key, and is then dropped.
 */
package cs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cs.uilibrary.R;

public class Progress {
	private AlertDialog.Builder _builder;
	private AlertDialog _dialog;
	private TextView _message;

	public Progress(Context context) {
		_builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.progress, new LinearLayout(context));
		_message = view.findViewById(R.id.lb_message);
		_builder.setView(view);
	}

	public Progress(Context context, String message) {
		this(context);
		setMessage(message);
	}

	public Progress(Context context, int message) {
		this(context);
		setMessage(message);
	}

	/**
	 * Only has effect before the first show, which nulls the builder; the button itself only
	 * closes the dialog.
	 */
	public void setCancelable() {
		if (_builder != null) {
			_builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
	}

	public void setMessage(String message) {
		_message.setText(message);
	}

	public void setMessage(int message) {
		_message.setText(message);
	}

	public void show() {
		// Built once and reused, so repeated show and dismiss calls reuse the same dialog.
		if (_dialog == null) {
			_dialog = _builder.create();
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.setCancelable(false);
			_builder = null;
		}
		_dialog.show();
	}

	public void dismiss() {
		if (_dialog != null) {
			_dialog.dismiss();
		}
	}
}
