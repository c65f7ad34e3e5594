package com.beldabex.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * This receiver notifies the Loader that its content changed whenever a broadcast arrives,
 * collapsing broadcasts that arrive within 300 ms into a single notification.
 */
public class LoaderBroadcastReceiver extends BroadcastReceiver {
  /**
   * The Handler binds to the looper of the thread that constructs this receiver, and the runnable
   * runs there.
   */
  private final Handler handler = new Handler();
  private final ContentChangedRunnable contentChangedRunnable = new ContentChangedRunnable();

  private BaseAsyncLoader loader;

  public LoaderBroadcastReceiver(BaseAsyncLoader loader) {
    this.loader = loader;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Removing and reposting restarts the 300 ms window. A steady stream of broadcasts less than
    // 300 ms apart keeps postponing the notification until they stop.
    handler.removeCallbacks(contentChangedRunnable);
    handler.postDelayed(contentChangedRunnable, 300);
  }

  class ContentChangedRunnable implements Runnable {
    @Override public void run() {
      loader.onContentChanged();
    }
  }
}
