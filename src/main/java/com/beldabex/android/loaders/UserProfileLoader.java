/*
 * Reloads the user info in the background and declares USER_INFO_LOADED as the broadcast that
 * should trigger a reload. A connection failure is logged and yields null, while a JSON failure is
 * rethrown unchecked.
 */
package com.beldabex.android.loaders;

import android.content.Context;

import com.beldabex.android.data.User;
import com.beldabex.android.network.CheckedConnectionException;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.utils.AppLog;

import org.json.JSONException;

/** This loader will reload the user info so the profile can be reloaded. */
public class UserProfileLoader extends CoverAppBasedLoader<User> {

  public UserProfileLoader(Context context) {
    super(context);
  }

  @Override
  protected String getBroadcastString() {
    return "USER_INFO_LOADED";
  }

  @Override
  public User loadInBackground() {
    User userToReturn;
    try {
      userToReturn = NetworkCalls.checkUserInfoLoaded(getContext());
    } catch (JSONException jsonException) {
      // Wrapping is needed because loadInBackground declares no checked exceptions.
      throw new RuntimeException(jsonException);
    } catch (CheckedConnectionException checkedConnectEx) {
      AppLog.w(this.getClass(), "Failed to load user info");
      userToReturn = null;
    }
    return userToReturn;
  }
}
