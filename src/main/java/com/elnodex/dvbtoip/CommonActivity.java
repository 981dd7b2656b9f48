/*
 * Base activity that gives fragments one background HandlerThread, a way to post work back to the
 * main thread, and managed dialogs for waiting, error messages and confirmation. Work posted with
 * performOnWorkerThread runs in order on the single worker thread, which lives from onCreate to
 * onDestroy. Dialogs follow the showDialog, onCreateDialog, onPrepareDialog cycle: message dialogs
 * are built once with empty text, and _message is copied in each time one is shown, so _message
 * must be set before showDialog. Subclasses respond to a confirmed dialog by overriding onConfirm.
 */
package com.elnodex.dvbtoip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

class CommonActivity extends SherlockFragmentActivity
{
	static final String TAG = "CommonActivity";
	
	protected static final int DIALOG_ID_BASE = 100;
	/**
	 * Ids 97, 98 and 99, just below DIALOG_ID_BASE.
	 */
	static final int DIALOG_ID_CONFIRM = DIALOG_ID_BASE - 3;
	static final int DIALOG_ID_MESSAGE = DIALOG_ID_BASE - 2;
	static final int DIALOG_ID_WAITING = DIALOG_ID_BASE - 1;
	
	private String _message;
	private int _confirmWhat;
	
	/**
	 * Single worker thread: tasks queue up and run one at a time in the order posted.
	 */
	private HandlerThread _handlerThread = new HandlerThread("Worker Thread");
	
	public static final int ERROR_SERVER_BUSY = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must be running before performOnWorkerThread is used.
		_handlerThread.start();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		_handlerThread.quit();
	}
	
	protected void performOnMainThread(Runnable runnable) 
	{ 
		new Handler(Looper.getMainLooper()).post(runnable); 
	} 
	  
	protected void performOnWorkerThread(Runnable runnable) 
	{ 
		new Handler(_handlerThread.getLooper()).post(runnable); 
	}
	
	/**
	 * Calls showDialog directly, so it must be called on the main thread, unlike the dismiss
	 * below.
	 */
	protected void showWaitingDialog()
	{
		showDialog(DIALOG_ID_WAITING);
	}
	
	protected void dismissWaitingDialog()
	{
		// Posted, so worker-thread code can dismiss the dialog.
		performOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(DIALOG_ID_WAITING);
			}
		});
	}
	
	protected void showErrorMessage(int errorCode)
	{
		final int error = errorCode;
		performOnMainThread(new Runnable() {
			@Override
			public void run() {
				switch (error)
				{
				case ERROR_SERVER_BUSY:
					_message = "Server unavailable.";
					break;
				default:
					_message = "Fail, un-handle prompt.";
				}
				showDialog(DIALOG_ID_MESSAGE);
			}
		});
	}
	
	protected void showConfirmDialog(int what, String message)
	{
		_confirmWhat = what;
		_message = message;
		showDialog(DIALOG_ID_CONFIRM);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		Log.v(TAG, "onCreateDialog");
		if (dialog == null) {
			switch (id) {
			case DIALOG_ID_WAITING:
				dialog = new ProgressDialog(this);
				// The user cannot dismiss it; only dismissWaitingDialog closes it.
				dialog.setCancelable(false);
				break;
			case DIALOG_ID_MESSAGE:
			{
				AlertDialog.Builder builder =  new AlertDialog.Builder(this);
				// Placeholder text; onPrepareDialog sets the real message before each showing.
				builder.setMessage("");

				builder.setCancelable(false);
				builder.setPositiveButton("OK", new OnClickListenerNOP());

				dialog = builder.create();
				break;
			}
			case DIALOG_ID_CONFIRM:
			{
				AlertDialog.Builder builder =  new AlertDialog.Builder(this);
				builder.setMessage("");

				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.v(TAG, "OnPositiveButtonClickListener, id: " + id);
						// Passes the value saved by showConfirmDialog on to onConfirm.
						onConfirm(_confirmWhat);
					}
				});
				builder.setNegativeButton("Cancel", new OnClickListenerNOP());

				dialog = builder.create();
				break;				
			}

			}
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (DIALOG_ID_MESSAGE == id || DIALOG_ID_CONFIRM == id)
		{
			Log.v(TAG, "onPrepareDialog: " + _message);
			AlertDialog dialogAlert = (AlertDialog)dialog;
			dialogAlert.setMessage(_message);
		}
	}
	
	protected void onConfirm(int what)
	{
		Log.v(TAG, "onConfirm");
	}
	
	public class OnClickListenerNOP implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	}
	
}
