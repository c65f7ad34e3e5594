/*
 * Abstract fragment that lists the user's contacts as invite candidates, lets the user search them
 * by name or type a phone number to add a custom entry, and passes the checked entries to the
 * subclass through onInvite. mPotentialInvitees is the master list, filled from the data cache
 * when contacts load and extended with custom numbers. filterInvitees derives the visible list
 * from it and the search text. updateList then shows only the leading run of validated entries and
 * starts validation for the rest, and the validated broadcast runs filtering again. Views are
 * bound in onCreateView and the lists and adapter are built in onActivityCreated; filtering needs
 * both.
 */
package com.beldabex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.dataops.CoverOperation;
import com.beldabex.android.dataops.OperationDispatch;
import com.beldabex.android.dataops.UserContactsLoadOperation;
import com.beldabex.android.dataops.UserContactsValidateOperation;
import com.beldabex.android.network.NetworkCalls;
import com.beldabex.android.receivers.DelayedBroadcastReceiver;
import com.beldabex.android.stubs.CoverActionBarStub;
import com.beldabex.android.ui.ValidatingLayout;
import com.beldabex.android.ui.adapters.CoverPagingAdapter;
import com.beldabex.android.ui.adapters.InviteeAdapter;
import com.beldabex.android.ui.views.ImeHandlingRelativeLayout;
import com.beldabex.android.ui.views.SearchBar;
import com.beldabex.android.utils.AndroidUtils;
import com.beldabex.android.utils.ContactsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class CoverContactPickerFragment extends AbstractDataProviderFragment
{
	CoverActionBarStub vActionBar;
    public StickyListHeadersListView vList;
    public ListView vSearchList;
    View vEmpty;
    View vSearchEmpty;
    ImageView vSearchEmptyIcon;
    ImeHandlingRelativeLayout vBase;
    View vSpinner;
    View vInviteShadow;
    TextView vInvite;
    SearchBar vSearch;
    View vSearchWrapper;
    View vInviteWrapper;
    ValidatingLayout vInviteValidator;

    /**
     * Serves both vList and vSearchList; its check map is keyed by invitee mID.
     */
    InviteeAdapter mAdapter;
    /**
     * Last count passed to onInviteCountUpdated, used to detect when the count grows.
     */
    int mInviteCount = 0;

    /**
     * Master list of candidates, in display order when no search is active; custom phone-number
     * entries live here too.
     */
    ArrayList<Invitee> mPotentialInvitees;
    /**
     * The leading run of validated entries from the last updateList call, handed to the adapter as
     * its items; cleared on each call.
     */
    ArrayList<Invitee> mValidatedInvitees;

    /**
     * Mirrors the layout's keyboard state; onBackPressed uses it to decide whether back only
     * closes the keyboard.
     */
    boolean mKeyboardShowing = false;

    /**
     * Suffix for the next custom entry's ID ("custom#_" plus this number); advanced whenever a
     * custom number is finished or restored.
     */
    int mCustomNumberCount = 0;

    ImeHandlingRelativeLayout.KeyboardStateChangeListener mKeyboardStateChangedListener;

	/**
	 * Called with the checked entries, in mPotentialInvitees order, when the invite button is
	 * tapped.
	 */
	public abstract void onInvite(List<Invitee> invited);
	/**
	 * Called on every filtering pass with the current search text, which may be empty.
	 */
	public abstract void onInvitesSearched(String filter);

    /**
     * Applied to the search field only while it holds a phone number. Returning null accepts the
     * edit as typed. If any character other than a digit, dash, space or parenthesis appears, the
     * edit is replaced by the allowed characters at or after validStart. Example: typing "a" at
     * the end of "555" gives dstart = dend = 3, dlen = 1 and validStart = 0, and the empty builder
     * is returned, so nothing is inserted.
     */
    InputFilter mPhoneInputFilter = new InputFilter()
    {
    	@Override
    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    	{
    		boolean invalid = false;
    		StringBuilder builder = new StringBuilder();
    		// dlen counts the replaced characters plus one; when that exceeds the current text,
    		// validStart becomes 0 and every allowed source character may be kept.
    		int dlen = dend-dstart+1;
    		if (dlen > dest.length())
	    		dlen = source.length();
    		
    		int validStart = source.length()-dlen;
    		for (int i = start; i < end; i++)
        	{
            	char c = source.charAt(i);
            	if (Character.isDigit(c) || c == '-' || c == ' ' || c == '(' || c == ')')
            	{
            		if (i >= validStart)
            			builder.append(c);
            	}
            	else
            	{
                    invalid = true;
                }
    		}
    		
    		return invalid ? builder : null;
    	}
    };
    
    public CoverContactPickerFragment()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers the load and validation receivers whose broadcasts drive the list refreshes
        // below.
        addDelayedBroadcastReceiver(mLoadContactsCompletedReceiver);
        addDelayedBroadcastReceiver(mContactsValidatedCompletedReceiver);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		vBase = (ImeHandlingRelativeLayout)inflater.inflate(R.layout.fragment_find_contacts, container, false);
        assert(vBase != null);
        
        vBase.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consume the touch event to prevent clicks from passing through to underlying views
				return true;
			}
		});
        // While the keyboard is up, the invite bar and its shadow are hidden and the search cursor
        // is shown. The state is recorded and then forwarded to any listener set through
        // setKeyboardChangeListener.
        vBase.setKeyboardStateListener(new ImeHandlingRelativeLayout.KeyboardStateChangeListener() 
        {
			@Override
			public void onKeyboardStateChanged(boolean keyboardShowing) 
			{
				mKeyboardShowing = keyboardShowing;
				if (keyboardShowing)
				{
					vInviteWrapper.setVisibility(View.GONE);
					vInviteShadow.setVisibility(View.GONE);
					vSearch.enableCursor();
				}
				else
				{
					vInviteWrapper.setVisibility(View.VISIBLE);
					vInviteShadow.setVisibility(View.VISIBLE);
					vSearch.disableCursor();
				}
				if (mKeyboardStateChangedListener != null)
					mKeyboardStateChangedListener.onKeyboardStateChanged(keyboardShowing);
			}
		});
        
        vActionBar = new CoverActionBarStub(getActivity(), vBase).setTitle(R.string.invite_header_invite).hideDivider();

        vEmpty = vBase.findViewById(R.id.wrapper_empty);
        vSearchEmpty = vBase.findViewById(R.id.wrapper_search_empty);
        vSearchEmptyIcon = (ImageView)vBase.findViewById(R.id.icon_search_empty);

        vSpinner = vBase.findViewById(R.id.wrapper_loading);
        vList = (StickyListHeadersListView)vBase.findViewById(R.id.list_potential_invitees);
        vList.setFastScrollEnabled(true);
        vSearchList = (ListView)vBase.findViewById(R.id.list_search_invitees);
        vSearchWrapper = vBase.findViewById(R.id.wrapper_search);
        vSearch = (SearchBar)vBase.findViewById(R.id.search_parse_contact);
        vSearch.hideIcon();
        vSearch.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // mSearchTextWatcher either filters or builds a custom number entry. The platform watcher
        // formats digits as a phone number, which can fire afterTextChanged again with the same
        // digits.
        vSearch.getEditText().addTextChangedListener(mSearchTextWatcher);
        vSearch.getEditText().addTextChangedListener(mPhoneFormattingTextWatcher);
        // The callback refuses to create an action mode, so no selection copy/paste bar appears
        // for the search field.
        vSearch.getEditText().setCustomSelectionActionModeCallback(mSearchActionCallback);
        vSearch.getEditText().setHint(R.string.invite_search_hint);
        // Posted to run after the current layout pass, moving focus from the search field to its
        // wrapper.
        vSearch.post(new Runnable()
        {
			@Override
			public void run()
			{
				vSearch.clearFocus();
				vSearchWrapper.requestFocus();
			}
		});

        vInviteShadow = vBase.findViewById(R.id.shadow_invite);
        vInviteWrapper = vBase.findViewById(R.id.wrapper_send_invites);
        vInviteValidator = (ValidatingLayout)vBase.findViewById(R.id.wrapper_send_invites_validator);
        vInvite = (TextView)vInviteValidator.findStubViewById(R.id.btn_invite);

        vInvite.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view)
			{
                // Walks mPotentialInvitees rather than the visible list, so checked entries hidden
                // by the current search are still invited; an ID missing from the map counts as
                // unchecked.
                HashMap<String, Boolean> checkedStates = mAdapter.getCheckMap();
                ArrayList<Invitee> invited = new ArrayList<Invitee>();
                for (Invitee invitee : mPotentialInvitees)
                {
                    Boolean isSelected = checkedStates.get(invitee.mID);
                    if (isSelected == null || !isSelected) continue;

                    invited.add(invitee);
                }
                onInvite(invited);
            }
		});
        // Starts disabled; onInviteCountUpdated enables it once at least one entry is checked.
        vInvite.setClickable(false);
		
		return vBase;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mPotentialInvitees = new ArrayList<>(0);
		mValidatedInvitees = new ArrayList<>(0);

        // When the adapter asks for another page, validation runs over the whole master list, not
        // only the filtered one.
        mAdapter = new InviteeAdapter(this, new ArrayList<Invitee>(), new CoverPagingAdapter.OnNextPageRequestedListener()
        {
            @Override
            public void onNextPageRequested()
            {
                OperationDispatch.runOperation(new UserContactsValidateOperation(getActivity(), mPotentialInvitees));
            }
        });
        mAdapter.attachToList(vList);
        mAdapter.attachToList(vSearchList);
        // Check state saved by onSaveInstanceState is restored before any items arrive.
        ArrayList<String> checkedIDs = savedInstanceState == null ? null : savedInstanceState.getStringArrayList("CHECKED_STATES");
        if (checkedIDs != null)
            mAdapter.setCheckedIDs(checkedIDs);

        // The spinner stays until updateList finds items to show or an empty list.
        showLoadingScreen(true, false);

        // Cached contacts are applied at once by calling the load receiver directly; it ignores
        // the intent, so null is passed. Otherwise a load is started unless one is already
        // running, and its broadcast fills the list.
        if (NetworkCalls.getDataCache().getContacts() != null)
        {
            mLoadContactsCompletedReceiver.onReceiveDelayed(getActivity(), null);
        }
        else if (!OperationDispatch.hasOperationInstance(UserContactsLoadOperation.class))
        {
            OperationDispatch.runOperation(new UserContactsLoadOperation(getActivity()));
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mAdapter != null)
			outState.putStringArrayList("CHECKED_STATES", mAdapter.getCheckedIDs());
	}

    @Override
    public boolean onBackPressed()
    {
        // Back is handled in order: an open keyboard is closed; otherwise a non-empty search is
        // cleared; otherwise false lets the host handle back.
        boolean consumed = true;

        AndroidUtils.closeKeyboard(vSearch.getContext(), vSearch);
        if (mKeyboardShowing)
        {
            AndroidUtils.closeKeyboard(vSearch.getContext(), vSearch);
        }
        else if (!TextUtils.isEmpty(vSearch.getEditText().getText()))
        {
            vSearch.reset();
        }
        else
        {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public void showLoadingScreen(boolean show)
    {
        showLoadingScreen(show, true);
    }
    
    @Override
    public void showLoadingScreen(boolean show, boolean animation)
    {
		// The animation flag is not used; the spinner is shown or hidden at once.
		vSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    @SuppressWarnings("unchecked")
	public void setInvitedContacts(List<Invitee> invited)
    {
    	for (Invitee invitee : invited)
    	{
    		// Only custom entries need restoring; regular contacts come from the contact load.
    		if (!invitee.mID.startsWith("custom#_")) continue;

            boolean exists = false;
            for (Invitee potential : mPotentialInvitees)
            {
                if (potential.mID.equals(invitee.mID))
                {
                    exists = true;
                    break;
                }
            }

            if (!exists)
            {
                Invitee custom = new Invitee();
                custom.mID = invitee.mID;
                custom.mName = invitee.getPhoneNumbers();
                custom.mPhoneNumbers.add(invitee.getPhoneNumbers());
                mPotentialInvitees.add(custom);

                // Advances the counter used to build new custom IDs.
                mCustomNumberCount++;
            }
    	}

    	Invitee.sort(mPotentialInvitees, invited);

    	if (mAdapter != null)
    		mAdapter.setInvitedContacts(invited);
    	
    	filterInvitees();
    }

    public void resetScrolling()
    {
    	vList.smoothScrollToPositionFromTop(0, 0);
    	vList.setSelectionFromTop(0, 0);
    }

    public void onInviteCountUpdated(int count)
    {
        // One entry gets the singular label and more get the count format. Zero shows the plain
        // label, faded to 0.6 alpha and unclickable.
        if (count > 0)
        {
            if (count > 1)
                vInvite.setText(String.format(getText(R.string.invite_friends_format).toString(), Integer.toString(count)));
            else if (count == 1)
                vInvite.setText(R.string.invite_friend);
            vInvite.setAlpha(1.0f);
            vInvite.setClickable(true);
        }
        else
        {
            vInvite.setClickable(count > 0);
            vInvite.setAlpha(0.6f);
            vInvite.setText(R.string.invite_invite);
            vInvite.setClickable(false);
        }

        // The keyboard closes only when the count rises, so checking an entry dismisses it but
        // unchecking does not.
        if (count > mInviteCount)
            hideKeyboard();

        mInviteCount = count;
    }

    public void resetChecked()
    {
    	// The button is reset before the adapter's checks are cleared.
    	onInviteCountUpdated(0);
    	if (mAdapter != null)
    		mAdapter.resetChecked();
    }

    public void showSuccess(Runnable finishedCallback)
    {
        vInviteValidator.showSuccess(finishedCallback);
    }

    public void showError()
    {
        vInviteValidator.showError();
    }

    public void clearSuccess()
    {
        vInviteValidator.resetLoadingBar();
    }

    public void hideKeyboard()
    {
        AndroidUtils.closeKeyboard(getActivity(), vSearch.getEditText());
    }

    public void setKeyboardChangeListener(ImeHandlingRelativeLayout.KeyboardStateChangeListener listener)
    {
        mKeyboardStateChangedListener = listener;
    }

    public void clearFilter()
    {
    	vSearch.reset();
    }
    
    /**
     * Name matching is a case-insensitive substring test; "an" matches both "Dan" and "Anna". With
     * no search text the master order is kept and vList shows. Otherwise matches are ordered by
     * Invitee.compareWeirdness, then by name, and shown in vSearchList.
     */
    public void filterInvitees()
    {
        String filter = vSearch.getText().toString();
        ArrayList<Invitee> baseList = new ArrayList<Invitee>();

        if (filter != null && !TextUtils.isEmpty(filter.trim()))
            filter = filter.toLowerCase();

        for (Invitee invitee : mPotentialInvitees)
        {
            if (TextUtils.isEmpty(filter) || invitee.mName.toLowerCase().contains(filter))
                baseList.add(invitee);
        }

        final boolean isSearch = !TextUtils.isEmpty(filter);
        if (isSearch)
        {
            Collections.sort(baseList, new Comparator<Invitee>()
            {
                @Override
                public int compare(Invitee lhs, Invitee rhs)
                {
                    int weirdness = Invitee.compareWeirdness(lhs, rhs);
                    if (weirdness == 0)
                        return Invitee.compareNames(lhs, rhs);
                    else return weirdness;
                }
            });
        }

        // The subclass hears the filter before the list is redrawn.
        onInvitesSearched(filter);
        updateList(baseList, isSearch);
    }

    /**
     * Shows only the validated prefix of baseList. Example: [A validated, B validated, C not, D]
     * shows A and B with hasMore true, so the adapter can request the next page. If the first
     * entry is unvalidated, nothing is shown, the spinner appears, and validation of baseList
     * starts unless one is already running.
     */
    public void updateList(List<Invitee> baseList, boolean isSearch)
    {
        vList.setVisibility(isSearch ? View.GONE : View.VISIBLE);
        vSearchList.setVisibility(isSearch ? View.VISIBLE : View.GONE);

        boolean hasMore = false;
        mValidatedInvitees.clear();
        if (baseList == null || baseList.isEmpty())
        {
            showLoadingScreen(false);

            vEmpty.setVisibility(isSearch ? View.GONE : View.VISIBLE);
            vSearchEmpty.setVisibility(isSearch ? View.VISIBLE : View.GONE);
        }
        else
        {
            boolean hasSeenUnvalidated = false;
            // Stops at the first unvalidated entry, so later validated ones wait for a later pass.
            for (Invitee invitee : baseList)
            {
                if (!isInviteeValidated(invitee))
                {
                    hasSeenUnvalidated = true;
                    break;
                }
                else
                {
                    mValidatedInvitees.add(invitee);
                }
            }

            if (mValidatedInvitees == null || mValidatedInvitees.isEmpty())
            {
                showLoadingScreen(true);
                // A successful validated broadcast calls filterInvitees, which calls this method
                // again.
                if (!OperationDispatch.hasOperationInstance(UserContactsValidateOperation.class))
                    OperationDispatch.runOperation(new UserContactsValidateOperation(getActivity(), baseList));
            }
            else
            {
                hasMore = hasSeenUnvalidated;
                showLoadingScreen(false);
                mAdapter.onNextPageLoaded();
            }

            vEmpty.setVisibility(View.GONE);
            vSearchEmpty.setVisibility(View.GONE);
        }

        // Reached on every path, so an empty or still-validating list clears the adapter's items.
        mAdapter.setItems(mValidatedInvitees, hasMore);
    }

    public boolean isInviteeValidated(Invitee invitee)
    {
        // An entry counts as validated once mHasCover is set either way. Custom entries set it to
        // false up front, so they show without a validation round.
        return invitee.mHasCover != null;
    }

	private DelayedBroadcastReceiver mLoadContactsCompletedReceiver = new DelayedBroadcastReceiver()
	{
		@Override
		public void onReceiveDelayed(Context context, Intent intent)
		{
            // The master list is rebuilt from the cache, dropping custom entries;
            // setInvitedContacts can add invited ones back.
            mPotentialInvitees.clear();

            List<Invitee> contacts = NetworkCalls.getDataCache().getContacts();
			if (contacts != null && !contacts.isEmpty())
			{
				for (Invitee contact : contacts)
				{
					mPotentialInvitees.add(contact);
				}
			}

            filterInvitees();
        }
		
		@Override
		public IntentFilter createFilter()
		{
			return new IntentFilter("USER_CONTACTS_LOADED");
		}
	};

	private DelayedBroadcastReceiver mContactsValidatedCompletedReceiver = new DelayedBroadcastReceiver()
	{
		@Override
		public void onReceiveDelayed(Context context, Intent intent)
		{
			// On failure nothing is refiltered.
			if (CoverOperation.wasSuccessful(intent))
            {
                filterInvitees();
            }
		}
		
		@Override
		public IntentFilter createFilter()
		{
			return new IntentFilter("USER_CONTACTS_VALIDATED");
		}
	};

    /**
     * Digits a typed phone number must reach to be finished: 11 when it starts with 1, otherwise
     * 10.
     */
    int mMaxPhoneLength = 0;
    /**
     * True while the search text is treated as a phone number, which also turns on
     * mPhoneInputFilter.
     */
    boolean mIsPhoneNumber = false;

    TextWatcher mPhoneFormattingTextWatcher = new PhoneNumberFormattingTextWatcher();

    /**
     * Replaces all filters on the field, so enabling sets only mPhoneInputFilter and disabling
     * leaves none.
     */
    public void setPhoneInputFilterEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            vSearch.getEditText().setFilters(new InputFilter[]{mPhoneInputFilter});
        }
        else
        {
            vSearch.getEditText().setFilters(new InputFilter[0]);
        }
    }

    /**
     * Digits seen at the previous phone-mode change, so a repeat event with the same digits does
     * not finish the number twice.
     */
    CharSequence mLastText;
    private TextWatcher mSearchTextWatcher = new TextWatcher()
	{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

		@Override
		public void afterTextChanged(Editable s)
		{
            // The first character decides the mode: a digit starts phone mode with a temporary
            // entry, and anything else starts a name search.
            if (s.length() == 1)
            {
                char firstChar = s.charAt(0);
                if (Character.isDigit(firstChar))
                {
                    setPhoneInputFilterEnabled(true);
                    mMaxPhoneLength = (firstChar == '1')?11:10;
                    mIsPhoneNumber = true;
                    updateTempInvitee(s);
                }
                else
                {
                    setPhoneInputFilterEnabled(false);
                    mIsPhoneNumber = false;
                    if (mAdapter != null)
                        filterInvitees();
                }
            }
            else if (s.length() == 0)
            {
                // An emptied field leaves phone mode and drops any unfinished temporary entry.
                setPhoneInputFilterEnabled(false);
                mIsPhoneNumber = false;
                removeTempInvitee();

                if (mAdapter != null)
                    filterInvitees();
            }
            else if (!mIsPhoneNumber)
            {
                // A name search refilters on each change once the adapter exists.
                if (mAdapter != null)
                    filterInvitees();
            }
            else
            {
                // Once the digits reach mMaxPhoneLength and differ from mLastText, the temporary
                // entry is finished; otherwise it is only updated.
                String strippedString = ContactsHelper.stripNonNumbers(s.toString(), mMaxPhoneLength);

                if (!strippedString.equals(mLastText) && strippedString.length() == mMaxPhoneLength)
                {
                    updateTempInvitee(s);

                    // The entry is made selectable and detached from mTempInvitee before the
                    // search is reset. This way, clearing the field does not remove it, and the
                    // next number gets a new entry and ID.
                    final Invitee pending = mTempInvitee;
                    if (mTempInvitee != null) mTempInvitee.mSelectable = true;
                    mTempInvitee = null;

                    mCustomNumberCount++;

                    vSearch.reset();
                    setPhoneInputFilterEnabled(false);
                    mIsPhoneNumber = false;

                    // After 275 ms the entry's row is checked as if tapped, provided a view holder
                    // is bound to it by then.
                    vSearch.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pending != null && pending.mViewHolder != null)
                                pending.mViewHolder.mCheckClickListener.onClick(null);
                        }
                    }, 275L);

                    hideKeyboard();
                }
                else
                {
                    updateTempInvitee(s);
                }
            }

            // Recorded after handling, for the duplicate check above.
            if (mIsPhoneNumber)
            {
                mLastText = ContactsHelper.stripNonNumbers(s.toString(), mMaxPhoneLength);
            }
		}
	};
	
	private ActionMode.Callback mSearchActionCallback = new ActionMode.Callback()
	{
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}
	};

    /**
     * Unfinished custom entry for the number being typed, or null.
     */
    Invitee mTempInvitee;
    /**
     * Created once per number with a fresh custom ID, unselectable, and with mHasCover false so it
     * counts as validated. It is inserted at the index given by the adapter's invited count. Each
     * call copies the raw text into its name and single phone number before refiltering.
     */
    private void updateTempInvitee(CharSequence text)
    {
        if (mTempInvitee == null)
        {
            mTempInvitee = new Invitee();
            mTempInvitee.mID = "custom#_" + mCustomNumberCount;
            mTempInvitee.mSelectable = false;
            mTempInvitee.mHasCover = false;
            mPotentialInvitees.add(mAdapter.getInvitedCount(), mTempInvitee);
        }

        mTempInvitee.mName = text.toString();
        mTempInvitee.mPhoneNumbers.clear();
        mTempInvitee.mPhoneNumbers.add(text.toString());

        filterInvitees();
    }

    private void removeTempInvitee()
    {
        // Does nothing to the list when no temporary entry exists.
        if (mTempInvitee != null)
        {
            mPotentialInvitees.remove(mTempInvitee);
        }

        mTempInvitee = null;
    }
}
