/*
 * Static helpers for building a KeyPair and showing simple AlertDialogs. The confirm overloads
 * that take a string resource id resolve it with context.getString. Every confirm overload ends in
 * the four-argument String version, with no passed as null when omitted. The notify variants show
 * a message with a single OK button.
 */
package cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cs.orm.KeyPair;
import cs.uilibrary.R;

public class U {// Utils

	/**
	 * Create pair KeyValue
	 */
	public static KeyPair pair(String name, Object object) {
		return new KeyPair(name, object);
	}

	public static void confirm(Context context, int question_string_id,
			Runnable yes) {
		confirm(context, context.getString(question_string_id), yes, null);
	}

	public static void confirm(Context context, int question_string_id,
			Runnable yes, Runnable no) {
		confirm(context, context.getString(question_string_id), yes, no);
	}

	public static void confirm(Context context, String question, Runnable yes) {
		confirm(context, question, yes, null);
	}

	/**
	 * One listener serves both buttons, and the which argument picks the callback. A null yes or
	 * no runnable just lets the dialog close.
	 */
	public static void confirm(Context context, String question,
			final Runnable yes, final Runnable no) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(question);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE && yes != null)
					yes.run();
				if (which == DialogInterface.BUTTON_NEGATIVE && no != null)
					no.run();
			}
		};
		// Button labels come from the ui library's own yes and no strings, not from android.R.
		dlg.setPositiveButton(R.string.yes, listener);
		dlg.setNegativeButton(R.string.no, listener);
		dlg.show();
	}

	public static void notify(Context context, int text) {
		notify(context, context.getString(text));
	}

	public static void notify(Context context, String text) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(text);
		// A null listener means pressing OK only dismisses the dialog.
		dlg.setPositiveButton(android.R.string.ok, null);
		dlg.show();
	}
	
	public static void notify(Context context, String text, final Runnable onOk) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(text);
		// onOk runs when OK is pressed, after which the dialog closes as usual.
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOk.run();				
			}
		});
		dlg.show();
	}
	
	/**
	 * The private constructor keeps this a static-only helper class.
	 */
	private U() {		
	}
	
	public final static String EMPTY_STRING = ""; 
}
