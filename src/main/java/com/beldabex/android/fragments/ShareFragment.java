/*
 * Shows an invitation screen with a referral message and link, plus buttons that share it by SMS,
 * email, Facebook, Twitter, a general share intent or a clipboard copy. The profile comes from
 * NetworkCalls' user cache, or else from a UserProfileLoader. layoutUser copies the customer's
 * offer and referral link into mOffer and mReferralLink, which every share method reads, so
 * sharing depends on layoutUser having succeeded first. Buttons for targets the device cannot
 * reach are hidden while the view is built. Each share reports its method, together with the
 * activity intent's "source" extra, through onShared.
 */
package com.beldabex.android.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beldabex.android.R;
import com.beldabex.android.RestaurantDisplayActivity;
import com.beldabex.android.data.Offer;
import com.beldabex.android.data.User;
import com.beldabex.android.loaders.UserProfileLoader;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.ui.views.CoverActionBar;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.SettingsHelper;
import com.beldabex.android.utils.TrackingUtils;

public class ShareFragment extends AbstractDataProviderFragment
        implements LoaderManager.LoaderCallbacks<User> {

    View vBase;
    TextView vMessage;
    TextView vLink;

    /**
     * Set only by layoutUser and null until then; every share method reads fields from it.
     */
    Offer mOffer;
    /**
     * When empty, shareLink falls back to the referral_url string resource.
     */
    String mReferralLink;

    /**
     * True when the activity intent carries RESTAURANT_ID; it swaps the back arrow for a Done
     * action, and onBackPressed then goes on to that restaurant.
     */
    boolean mFromOnboarding = false;

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromOnboarding = getActivity().getIntent().hasExtra("RESTAURANT_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vBase = inflater.inflate(R.layout.fragment_share, container, false);

        CoverActionBar actionBar = (CoverActionBar) vBase.findViewById(R.id.actionBar);
        if(mFromOnboarding){
            actionBar.addAction("Done", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done goes through the activity's back press rather than finishing the
                    // activity directly.
                    getActivity().onBackPressed();
                }
            });
            actionBar.hideBack();
        }

        vMessage = (TextView) vBase.findViewById(R.id.txt_share_message);
        vLink = (TextView) vBase.findViewById(R.id.txt_share_link);

        vLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLink();
            }
        });

        // Make sure we can share via Email or SMS, hide them if not
        View vShareViaSMS = vBase.findViewById(R.id.btn_share_sms);
        // Each share target is wired only when the device can handle it; otherwise both its button
        // and its label are hidden.
        if(AndroidUtils.canSendSMS(getActivity())){
            vShareViaSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToSMS();
                }
            });
        } else {
            vShareViaSMS.setVisibility(View.GONE);
            vBase.findViewById(R.id.txt_share_sms).setVisibility(View.GONE);
        }
        View vShareViaEmail = vBase.findViewById(R.id.btn_share_email);
        if(AndroidUtils.canSendEmail(getActivity())){
            vShareViaEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToEmail();
                }
            });
        } else {
            vShareViaEmail.setVisibility(View.GONE);
            vBase.findViewById(R.id.txt_share_email).setVisibility(View.GONE);
        }

        View vShareViaFacebook = vBase.findViewById(R.id.btn_share_facebook);
        // This intent is only tested for a matching activity and never started, so its text does
        // not matter.
        if(AndroidUtils.canResolveIntent(getActivity(), buildShareIntent("test", false, "com.facebook.katana"))){
            vShareViaFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToFacebook();
                }
            });
        } else {
            vShareViaFacebook.setVisibility(View.GONE);
            vBase.findViewById(R.id.txt_share_facebook).setVisibility(View.GONE);
        }

        View vShareViaTwitter = vBase.findViewById(R.id.btn_share_twitter);
        if(AndroidUtils.canResolveIntent(getActivity(), buildShareIntent("test", false, "com.twitter.android"))){
            vShareViaTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToTwitter();
                }
            });
        } else {
            vShareViaTwitter.setVisibility(View.GONE);
            vBase.findViewById(R.id.txt_share_twitter).setVisibility(View.GONE);
        }

        // The general share button is always offered; shareToMore handles the case where nothing
        // can receive the intent.
        vBase.findViewById(R.id.btn_share_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToMore();
            }
        });

        return vBase;
    }

    @Override
    public boolean onBackPressed() {
        // Marks the invitation offer as seen on every back press. When the intent carries
        // RESTAURANT_ID, it opens that restaurant with the new-restaurant count and at-restaurant
        // flag from the same intent, and with no transition animation. The parent's result is
        // returned in both cases.
        Activity activity = getActivity();
        if (activity != null) {
            SettingsHelper.getInstance(activity).markInvitationOfferSeen();
            Intent i = activity.getIntent();
            if(i.hasExtra("RESTAURANT_ID")){
                RestaurantDisplayActivity.callMe(activity, i.getIntExtra("RESTAURANT_ID", -1), i.getIntExtra("NEW_RESTAURANT_COUNT", 0), i.getBooleanExtra("IS_AT_RESTAURANT", false));
                activity.overridePendingTransition(0, 0);
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If we already have the user's profile in the cache, use it
        User user = NetworkCalls.getUserInfoFromCache();
        if (user == null) {
            // Kept fully transparent until layoutUser fades it in, so the empty layout is not seen
            // during the load.
            vBase.setAlpha(0.0f);
            showLoadingScreen(true, false); // Show loading screen for profile load
            // restartLoader with id 0 drops any earlier loader so that a fresh profile load runs;
            // its result arrives in onLoadFinished.
            getLoaderManager().restartLoader(0, null, this); // Start the loader
        }
        else {
            layoutUser(user); // We have a cached user, so display them
        }
    }

    public void layoutUser(User user) {
        showLoadingScreen(false);
        vBase.animate().alpha(1.0f);

        // A user without a customer or an offer finishes the activity, because every share path
        // reads mOffer.
        if(user != null && user.customer != null && user.customer.offer != null){
            mOffer = user.customer.offer;
            mReferralLink = user.customer.referralLink;
            layoutFragment();
        }
        else {
            getActivity().finish(); // This fragment shouldn't be displayed without a user/offer so we go back immediately
        }
    }

    public void layoutFragment(){
        // The offer's own body wins; a null or empty body falls back to the share_message_offer
        // resource.
        vMessage.setText(!TextUtils.isEmpty(mOffer.mBody) ? mOffer.mBody : getString(R.string.share_message_offer));
        vLink.setText(shareLink());
    }

    public String shareMessage(String rawMessage, boolean includeLink) {
        // A non-empty rawMessage M with includeLink true gives M, a space, and shareLink(); a null
        // or empty rawMessage uses the share_message resource instead.
        String baseMessage = TextUtils.isEmpty(rawMessage) ? getString(R.string.share_message) : rawMessage;
        return baseMessage + (includeLink ? (" " + shareLink()) : "");
    }

    public String shareLink() {
        return "http://" + (TextUtils.isEmpty(mReferralLink) ? getString(R.string.referral_url) : mReferralLink);
    }

    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Share Cover", shareLink());
        // The link is put on the clipboard before the toast and the copy_link tracking event.
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), "Link copied", Toast.LENGTH_SHORT).show();
        onShared("copy_link");
    }

    public void shareToSMS() {
        // The SMS text includes the link.
        AndroidUtils.sendSMS(getActivity(), shareMessage(mOffer.smsShareMessage, true));
        onShared("sms");
    }

    public void shareToEmail() {
        // The email subject leaves out the link, while the body includes it.
        AndroidUtils.sendEmail(getActivity(), null, shareMessage(mOffer.emailShareSubject, false), shareMessage(mOffer.emailShareMessage, true));
        onShared("email");
    }

    public void shareToFacebook() {
        // Fall back to the web sharer if the Facebook app can't handle the intent
        shareViaIntent(mOffer.facebookShareMessage, true, "com.facebook.katana", new Runnable() {
            @Override
            public void run() {
                // When the Facebook app cannot take the intent, the browser opens the Facebook web
                // sharer with the link as its u parameter.
                String sharer = "https://www.facebook.com/sharer/sharer.php?u=" + shareLink();
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sharer)));
            }
        });
        // onShared runs once shareViaIntent returns, whether the app, the fallback, or nothing
        // took the share.
        onShared("facebook");
    }

    public void shareToTwitter() {
        shareViaIntent(mOffer.twitterShareMessage, true, "com.twitter.android", new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Twitter not found", Toast.LENGTH_SHORT).show();
            }
        });
        onShared("twitter");
    }

    public void shareToMore() {
        // No package is set, so any app that accepts plain text can take it; the offer's SMS
        // message is reused as the text.
        shareViaIntent(mOffer.smsShareMessage, true, null, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Nowhere to share =(", Toast.LENGTH_SHORT).show();
            }
        });

        onShared("other");
    }

    public Intent buildShareIntent(String rawMessage, boolean includeLink, String packageName) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareMessage(rawMessage, includeLink));
        // A null or empty package leaves the intent implicit, open to any matching app.
        if(!TextUtils.isEmpty(packageName)) i.setPackage(packageName);
        return i;
    }

    public void shareViaIntent(String rawMessage, boolean includeLink, String packageName, Runnable shareFailFallback) {
        // Only ActivityNotFoundException is caught; the fallback may be null, in which case a
        // failed start does nothing.
        try {
            getActivity().startActivity(buildShareIntent(rawMessage, includeLink, packageName));
        } catch (ActivityNotFoundException e) {
            if(shareFailFallback != null) shareFailFallback.run();
        }
    }

    public void onShared(String method) {
        // getStringExtra gives null when the intent has no "source" extra, and that null is passed
        // to tracking.
        String source = getActivity().getIntent().getStringExtra("source");
        TrackingUtils.sharingAction(source, method);
    }

    @Override
    public Loader<User> onCreateLoader(int id, Bundle args) {
        // This will be called if the fragment doesn't already have a user in the cache.
        // Create a loader for the user's info.
        return new UserProfileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<User> loader, User object) {
        // Display the loaded user profile
        layoutUser(object);
    }

    @Override
    public void onLoaderReset(Loader<User> loader) {
        // Nothing to do
    }
}
