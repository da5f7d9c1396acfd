/*
 * One static helper builds a modal dialog from dialog_global_tpl and reports the user's choice as
 * a Handler message code instead of a callback interface.
 */
package com.velderia.recorder;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velderia.activity.R;

/**
 * 通用的确认对话框
 */
public class Util {

	/**
	 * Shows title and msg with a confirm and a cancel button. Confirm sends what == 1 to h, cancel
	 * what == 0; both close the dialog. type 1 shows the confirm button alone; leftBtn, when not
	 * null, is the confirm button's text.
	 */
	public static Dialog showDialog(Context context, String title, String msg, int type,
			String leftBtn, final Handler h) {
		// Dialog_loading supplies the dialog's window style; the layout is inflated with no parent
		// and attached by setContentView below.
		final Dialog dialog = new Dialog(context, R.style.Dialog_loading);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_global_tpl, null);
		((TextView) view.findViewById(R.id.global_dialog_title)).setText(title);
		((TextView) view.findViewById(R.id.dialog_content_view)).setText(msg);
		Button okBtn = (Button) view.findViewById(R.id.left_button);
		Button cancelBtn = (Button) view.findViewById(R.id.right_button);
		if (leftBtn != null) {
			okBtn.setText(leftBtn);
		}
		// Any type other than 1 shows both buttons; type 1 also hides the divider between them.
		if (type == 1) {
			cancelBtn.setVisibility(View.GONE);
			view.findViewById(R.id.dialog_split_v).setVisibility(View.GONE);
		}
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the message is sent, and a null h is allowed, in
				// which case either button only closes the dialog.
				dialog.dismiss();
				if (h != null) {
					h.sendEmptyMessage(1);
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (h != null) {
					h.sendEmptyMessage(0);
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
		// Returned so the caller can dismiss it without a button press.
		return dialog;
	}
}
