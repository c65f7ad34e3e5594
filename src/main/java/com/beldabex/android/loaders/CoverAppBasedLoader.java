package com.beldabex.android.loaders;

import android.content.Context;

import com.beldabex.android.CoverApplication;

/**
 * This is a base class for application loaders that rely on CoverApplication and provides an easy
 * way to access it.
 */
public abstract class CoverAppBasedLoader<D> extends BaseAsyncLoader<D> {
  public CoverAppBasedLoader(Context context) {
    super(context);
  }

  /** Finds the CoverApplication in the current context */
  public CoverApplication findApplication() {
    // Throws ClassCastException if the application object is not a CoverApplication.
    return (CoverApplication) getContext().getApplicationContext();
  }
}
