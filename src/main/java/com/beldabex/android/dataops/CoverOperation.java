package com.beldabex.android.dataops;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of every operation that OperationDispatch runs: onOperationStarting on the UI thread,
 * doOperation on a worker thread, then setResult and onOperationFinished back on the UI thread.
 * A finished operation that was not cancelled runs its success or failure hook, and then sends its
 * result as a local broadcast under getBroadcastKey(), unless that key is null.
 */
public abstract class CoverOperation {

	private static final String	EXTRA_SUCCESS		= "result_success";
	private static final String	EXTRA_DATA			= "result_data";
	private static final String	EXTRA_ERROR_MESSAGE	= "result_error_message";
	private static final String	EXTRA_ERROR_CODE	= "result_error_code";

	private Context				mContext;
	private boolean				mSuccess			= false;
	private Exception			mException;
	private volatile boolean	mCancelled			= false;

	public CoverOperation(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public abstract void doOperation() throws Exception;

	/**
	 * The action of the result broadcast. Null sends nothing.
	 */
	public abstract String getBroadcastKey();

	public void onOperationStarting() {
	}

	public void setResult(boolean success, Exception e) {
		mSuccess = success;
		mException = e;
	}

	/**
	 * A cancelled operation does nothing here. Otherwise the success or failure hook runs before
	 * the result is sent, so the receivers see what the hook changed.
	 */
	public void onOperationFinished() {
		if (isCancelled()) {
			return;
		}
		String broadcastKey = getBroadcastKey();
		if (mSuccess) {
			onOperationSuccess();
		} else {
			onOperationFailure(mException);
		}
		if (broadcastKey != null) {
			sendResult(broadcastKey, mSuccess);
		}
	}

	public void onOperationSuccess() {
	}

	public void onOperationFailure(Exception e) {
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Adds extras to every result, successful or not.
	 */
	protected void onSendResult(Intent resultIntent) {
	}

	protected void onSendSuccessfulResult(Intent resultIntent) {
	}

	protected void onSendFailedResult(Intent resultIntent, Exception e) {
	}

	protected void sendSuccess(String broadcastKey) {
		sendResult(broadcastKey, true);
	}

	protected void sendFailure(String broadcastKey) {
		sendResult(broadcastKey, false);
	}

	/**
	 * The success flag goes in first, so onSendSuccessfulResult may still overwrite it.
	 */
	protected void sendResult(String broadcastKey, boolean success) {
		Intent resultIntent = new Intent(broadcastKey);
		resultIntent.putExtra(EXTRA_SUCCESS, success);
		onSendResult(resultIntent);
		if (success) {
			onSendSuccessfulResult(resultIntent);
		} else {
			onSendFailedResult(resultIntent, mException);
		}
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);
	}

	protected void addDataResult(Intent resultIntent, int data) {
		resultIntent.putExtra(EXTRA_DATA, data);
	}

	protected void addErrorMessage(Intent resultIntent, String errorMessage) {
		resultIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
	}

	protected void addErrorCode(Intent resultIntent, int errorCode) {
		resultIntent.putExtra(EXTRA_ERROR_CODE, errorCode);
	}

	public static boolean wasSuccessful(Intent resultIntent) {
		return resultIntent.getBooleanExtra(EXTRA_SUCCESS, false);
	}

	/**
	 * -1 when the result carries no data.
	 */
	public static Integer getDataResult(Intent resultIntent) {
		return resultIntent.getIntExtra(EXTRA_DATA, -1);
	}

	/**
	 * Null when the result carries no error message.
	 */
	public static String getErrorMessage(Intent resultIntent) {
		return resultIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
	}

	/**
	 * -1 when the result carries no error code.
	 */
	public static int getErrorCode(Intent resultIntent) {
		return resultIntent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}
}
