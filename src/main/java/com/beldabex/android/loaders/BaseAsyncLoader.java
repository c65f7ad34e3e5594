package com.beldabex.android.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the app's loaders. It keeps the last result, and reloads when one of the local
 * broadcasts named by getBroadcastStrings() arrives.
 */
public abstract class BaseAsyncLoader<D> extends AsyncTaskLoader<D> {
  private D mData;
  private LoaderBroadcastReceiver mReceiver;

  public BaseAsyncLoader(Context context) {
    super(context);
  }

  /** The broadcast that makes this loader reload, or null for none. */
  protected String getBroadcastString() {
    return null;
  }

  /** The broadcasts that make this loader reload. By default only getBroadcastString(). */
  protected String[] getBroadcastStrings() {
    String broadcastString = getBroadcastString();
    return broadcastString != null ? new String[] {broadcastString} : new String[0];
  }

  /**
   * Registers the broadcast receiver on the first start (on the main thread, where the receiver's
   * handler must live), delivers the kept result, and loads when there is none or the content
   * changed.
   */
  @Override
  protected void onStartLoading() {
    if (mReceiver == null) {
      String[] broadcastStrings = getBroadcastStrings();
      if (broadcastStrings.length > 0) {
        IntentFilter filter = new IntentFilter();
        for (String broadcastString : broadcastStrings) {
          filter.addAction(broadcastString);
        }
        mReceiver = new LoaderBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
      }
    }
    if (mData != null) {
      deliverResult(mData);
    }
    if (takeContentChanged() || mData == null) {
      forceLoad();
    }
  }

  @Override
  public void deliverResult(D data) {
    if (isReset()) {
      return;
    }
    mData = data;
    if (isStarted()) {
      super.deliverResult(data);
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    if (mReceiver != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
      mReceiver = null;
    }
    mData = null;
  }
}
