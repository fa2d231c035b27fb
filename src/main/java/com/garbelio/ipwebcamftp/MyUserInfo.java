/*
 * Answers the JSch login callbacks for an SSH session with Android dialogs. Each prompt builds an
 * AlertDialog, posts its show to uiHandler and then blocks the calling thread on a CountDownLatch
 * until a button or a cancel counts it down, so the dialog's listener has set the answer field
 * before it is read. Callers must therefore run on a thread other than the one uiHandler serves;
 * otherwise the posted show never runs and the wait never ends.
 */
package com.garbelio.ipwebcamftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.util.concurrent.CountDownLatch;

public class MyUserInfo implements UserInfo, UIKeyboardInteractive {

	@Override
	public String getPassword() { return passwd; }
	@Override
	public String getPassphrase() { return null; }

	/**
	 * Dialog listeners set this on the main thread, and the waiting thread reads it after the
	 * latch. countDown happens before await returns, so the written value is visible.
	 */
	String passwd;
	String[] promptKbRet = null;
	boolean returned_prompt_yesno;
	
	Context ctx;
	Handler uiHandler;
	
	public MyUserInfo(Context ctx, Handler uiHandler) {
		this.ctx = ctx;
		this.uiHandler = uiHandler;
	}
	
	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptPassword(String message) {
        final EditText editText = new EditText(ctx);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final CountDownLatch latch = new CountDownLatch(1);
        // Cleared first because onCancel leaves passwd untouched, so an earlier answer cannot leak
        // into a cancelled prompt.
        passwd = null;
        showDlg(new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						passwd = editText.getText().toString();
						latch.countDown();
					}
				})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						passwd = null;
						latch.countDown();
					}
				})
                // Back or a tap outside the dialog refuses, as Cancel does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						latch.countDown();
					}
				}));

        try {
			latch.await();
		} catch (InterruptedException e) {
			// An interrupted wait counts as a refusal, and the dialog stays shown.
			return false;
		}
        // OK returns true with passwd holding the typed text, even if it is empty. Cancel and
        // dismissal leave passwd null and return false.
        return passwd != null;
	}

	@Override
	public void showMessage(String message) {
		// Unlike the prompts, this returns right after posting; the OK listener does nothing
		// beyond letting the dialog close.
		showDlg(new AlertDialog.Builder(ctx)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}));
	}

	@Override
	public boolean promptYesNo(String str) {
        // returned_prompt_yesno needs no reset here, since every path that counts down also sets
        // it.
        final CountDownLatch latch = new CountDownLatch(1);
        showDlg(new AlertDialog.Builder(ctx)
                .setMessage(str)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						returned_prompt_yesno = true;
						latch.countDown();
					}
				})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						returned_prompt_yesno = false;
						latch.countDown();
					}
				})
                // Back or a tap outside the dialog answers No.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						returned_prompt_yesno = false;
						latch.countDown();
					}
				}));

        try {
			latch.await();
		} catch (InterruptedException e) {
			return false;
		}
        // Yes gives true, while No, cancel and an interrupted wait give false.
        return returned_prompt_yesno;
	}

	/**
	 * Shows the instruction above one labelled field per prompt and returns the typed answers in
	 * prompt order, or null when cancelled or interrupted; echo must be at least as long as
	 * prompt. With two prompts, OK returns an array of two strings, with an empty string for any
	 * field left blank.
	 */
	@Override
	public String[] promptKeyboardInteractive(String destination, String name,
			String instruction, String[] prompt, final boolean[] echo) {

		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		TableLayout table = new TableLayout(ctx);
        TextView msg = new TextView(ctx);
        msg.setText(instruction);
        table.addView(msg, lp);

        final EditText texts[] = new EditText[prompt.length]; 
        
        for (int i = 0; i < prompt.length; ++i) {
        	lp = new TableLayout.LayoutParams(
    				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        	TableRow row = new TableRow(ctx);
        	TextView prompt_v = new TextView(ctx);
        	prompt_v.setText(prompt[i]);
        	
        	TableRow.LayoutParams inner_lp = new TableRow.LayoutParams(
    				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	
        	row.addView(prompt_v, inner_lp);

        	
        	inner_lp = new TableRow.LayoutParams(
    				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	
        	EditText edit_tv = new EditText(ctx);
        	texts[i] = edit_tv;
        	// echo is false for an answer that must not be shown, such as a password.
        	if (!echo[i])
        		edit_tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        	
        	row.addView(edit_tv, inner_lp);
        	
        	table.addView(row, lp);
        }
        
        final CountDownLatch latch = new CountDownLatch(1);
        showDlg(new AlertDialog.Builder(ctx)
                .setTitle(destination + ": " + name)
                .setView(table)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Filled on the main thread when OK is pressed, with one string per field
						// in the same order as prompt.
						promptKbRet = new String[texts.length];
						for (int i = 0; i < texts.length; ++i) {
							promptKbRet[i] = texts[i].getText().toString();
						}
						latch.countDown();
					}
				})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						promptKbRet = null;
                        latch.countDown();
					}
				})
                // Back or a tap outside the dialog cancels, as Cancel does.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						promptKbRet = null;
						latch.countDown();
					}
				}));
        
        try {
			latch.await();
		} catch (InterruptedException e) {
			return null;
		}
        return promptKbRet;
	}

	/**
	 * Posts show to uiHandler's thread so the dialog is created there rather than on the calling
	 * thread, which is about to block.
	 */
	void showDlg(final AlertDialog.Builder bld) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				bld.show();
			}
		});
	}
}
