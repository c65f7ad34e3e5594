/*
 * Drives a contact picker list in which invitees can be checked, grouped under sticky section
 * headers and jumped to through a section index. initializeSections turns the current items into
 * three parallel arrays (section labels, the first position of each section, the section of each
 * position), and the header and indexer methods read only those arrays. Rows are drawn through
 * InviteeViewHolder, whose click comes back to mInviteeCheckedListener. That listener updates
 * mCheckStates, keeps mCheckedContacts in step and reports the count to the fragment. Any change
 * to the items must go through notifyDataSetChanged so the arrays are rebuilt before the list
 * redraws.
 */
package com.beldabex.android.ui.adapters;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.Invitee;
import com.beldabex.android.fragments.CoverContactPickerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InviteeAdapter extends CoverPagingAdapter<Invitee, InviteeViewHolder> implements SectionIndexer, StickyListHeadersAdapter
{
  CoverContactPickerFragment mFragment;

  /**
   * Check state keyed by invitee mID. A key that maps to false counts as unchecked, just like a
   * missing key.
   */
  private HashMap<String, Boolean> mCheckStates;

  /**
   * Number of true entries in mCheckStates. It changes only when a state flips, so it stays equal
   * to getCheckedIDs().size().
   */
  private int mCheckedContacts = 0;
  /**
   * Rows that initializeSections found to be invited. It is recounted on every rebuild.
   */
  private int mInvitedCount = 0;

  boolean mShouldAllowRevites = false;
  boolean mShouldIndicateFloatability = false;

  /**
   * Toggles or sets one invitee's check, counts only real transitions, and then has the row
   * animate.
   */
  public InviteeViewHolder.OnInviteeCheckedListener mInviteeCheckedListener = new InviteeViewHolder.OnInviteeCheckedListener()
  {
    @Override
    public void onInviteeChecked(InviteeViewHolder.CheckBoxWrapperClickListener checkBoxWrapperClickListener, Boolean checkState)
    {
      Invitee invitee = checkBoxWrapperClickListener.mInvitee;

      // A null state means a row click, so the current state is flipped.
      if(checkState == null)
        checkState = !isChecked(invitee);

      // put returns the old value, so one map call both stores the new state and tells whether it
      // changed. Checking an already checked invitee leaves the count alone.
      Boolean previousState = mCheckStates.put(invitee.mID, checkState);
      if(previousState == null)
        previousState = false;

      if(checkState && !previousState)
      {
        mCheckedContacts++;
        mFragment.onInviteCountUpdated(mCheckedContacts);
      } else if(!checkState && previousState)
      {
        mCheckedContacts --;
        mFragment.onInviteCountUpdated(mCheckedContacts);
      }

      // Passes both states so the holder animates only when they differ.
      checkBoxWrapperClickListener.setChecked(checkState, previousState);
    }
  };

  public InviteeAdapter(CoverContactPickerFragment fragment, List<Invitee> objects, OnNextPageRequestedListener pagingListener)
  {
    super(fragment.getActivity(), objects, pagingListener);

    // The map is sized at twice the initial item count so that checking many rows does not force
    // early rehashing.
    mCheckStates = new HashMap<String, Boolean>(objects.size() * 2);
    mFragment = fragment;

    initializeSections();
  }

  /**
   * Sections are rebuilt before super notifies, so header ids and indexer lookups already match
   * the new items when the list asks for them.
   */
  @Override
  public void notifyDataSetChanged()
  {
    initializeSections();

    super.notifyDataSetChanged();
  }

  /**
   * Invitees that initializeSections also treats as invited, matched through
   * Invitee.containsMatch, on top of each item's own mInvited flag. It takes effect at the next
   * rebuild.
   */
  private List<Invitee> mInvitedContacts;

  public void setInvitedContacts(List<Invitee> invitedContacts)
  {
    mInvitedContacts = invitedContacts;
  }

  /**
   * Walks the items once and starts a new section wherever a run of invited (✓), starred (★),
   * odd-named (#) or same-initial rows begins. A run that breaks and resumes gets a second header.
   * Example: starred Ann and Bob, then Al, Amy and Ben give the sections ★, A, B starting at 0, 2
   * and 4, and the position sections 0, 0, 1, 1, 2.
   */
  public void initializeSections()
  {
    int length = getCount();
    mPositionSections = new int[length];

    ArrayList<String> sections = new ArrayList<String>();
    ArrayList<Integer> starts = new ArrayList<Integer>();

    Invitee cur;
    // Null before the first letter section, so the first plain name always opens a new section.
    Character lastSection = null;
    int sectionIdx = -1;

    boolean alreadyDidStars = false;
    boolean alreadyDidInvited = false;
    boolean alreadyDidNonNames = false;
    mInvitedCount = 0;

    for(int i = 0; i < length; i++)
    {
      cur = getItem(i);

      Character section = getSection(cur);

      // Invitedness is tested first, so an invited starred contact lands in the ✓ group.
      if(cur.mInvited || (mInvitedContacts != null && Invitee.containsMatch(cur, mInvitedContacts)))
      {
        mInvitedCount++;

        // Clearing the other flags means a later star or # run opens a fresh header.
        alreadyDidNonNames = false;
        alreadyDidStars = false;

        if(!alreadyDidInvited)
        {
          sections.add("\u2713");
          starts.add(i);
          sectionIdx++;
          alreadyDidInvited = true;
        }
      } else if(cur.mStarred)
      {
        alreadyDidInvited = false;
        alreadyDidNonNames = false;

        if(!alreadyDidStars)
        {
          sections.add("\u2605");
          starts.add(i);
          sectionIdx++;
          alreadyDidStars = true;
        }
      } else if(cur.hasWeirdName())
      {
        alreadyDidInvited = false;
        alreadyDidStars = false;

        if(!alreadyDidNonNames)
        {
          sections.add("#");
          starts.add(i);
          sectionIdx++;
          alreadyDidNonNames = true;
        }
      } else if(alreadyDidStars || alreadyDidInvited || alreadyDidNonNames || !section.equals(lastSection))
      {
        // This branch runs when the previous row was in a special group or the initial letter
        // changed. The flags matter because lastSection keeps its old letter across special runs.
        alreadyDidStars = false;
        alreadyDidInvited = false;
        alreadyDidNonNames = false;

        sections.add(new String(new char[] { section.charValue() }));
        starts.add(i);
        lastSection = section;
        sectionIdx++;
      }

      // Rows before any section would stay -1, but every row either opens a section or follows
      // one, so each index is 0 or more.
      mPositionSections[i] = sectionIdx;
    }

    int sectionCount = sections.size();
    mSections = new String[sectionCount];
    mSectionStarts = new int[sectionCount];

    for(int i = 0; i < sectionCount; i++)
    {
      mSections[i] = sections.get(i);
      mSectionStarts[i] = starts.get(i);
    }
  }

  /**
   * Uses the uppercased first character of the name, or # for a null invitee or an empty name.
   */
  public Character getSection(Invitee cur)
  {
    Character section;

    if(cur == null || TextUtils.isEmpty(cur.mName))
      section = Character.valueOf("#".charAt(0));
    else
      section = Character.valueOf(Character.toUpperCase(cur.mName.charAt(0)));

    return section;
  }

  String mSections[];
  int mSectionStarts[];
  int mPositionSections[];

  @Override
  public Object[] getSections()
  {
    return mSections;
  }

  @Override
  public int getPositionForSection(int sectionIndex)
  {
    // An index out of range gives position 0 instead of throwing, as the fast-scroll indexer may
    // ask outside the range.
    return sectionIndex >= 0 && sectionIndex < mSectionStarts.length ? mSectionStarts[sectionIndex] : 0;
  }

  @Override
  public int getSectionForPosition(int position)
  {
    return position >= 0 && position < mPositionSections.length ? mPositionSections[position] : 0;
  }

  /**
   * Returns false for every position, so the list does not select rows itself. The row's base view
   * handles clicks through its own listener.
   */
  @Override
  public boolean isEnabled(int position)
  {
    return false;
  }

  /**
   * Reuses a recycled header only when its tag is a DividerViewHolder. Otherwise it inflates
   * contacts_list_divider.
   */
  @Override
  public View getHeaderView(int i, View convertView, ViewGroup viewGroup)
  {
    DividerViewHolder holder;
    if(convertView == null || !(convertView.getTag() instanceof DividerViewHolder))
    {
      convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.contacts_list_divider, null);
      convertView.setBackgroundResource(R.drawable.bg_base);
      holder = new DividerViewHolder(convertView);
    } else
      holder = (DividerViewHolder) convertView.getTag();

    layoutDividerView(holder, i);


    return convertView;
  }

  @Override
  public long getHeaderId(int i)
  {
    // StickyListHeaders puts rows sharing this id under one header, so the section index serves as
    // the id.
    return mPositionSections[i];
  }

  private class DividerViewHolder
  {
    TextView dividerLabel;

    public DividerViewHolder(View dividerView)
    {
      dividerLabel = (TextView) dividerView;
    }
  }

  /**
   * The section argument is a list position, as getHeaderView passes it, and it is mapped to its
   * section label. The ★ and ✓ labels become localized words, while letters and # are shown as
   * they are.
   */
  public void layoutDividerView(DividerViewHolder holder, int section)
  {
    String current = mSections[mPositionSections[section]];

    if("★".equals(current))
      current = mFragment.getString(R.string.cap_favorites);
    else if("✓".equals(current))
      current = mFragment.getString(R.string.cap_invited);

    holder.dividerLabel.setText(current);
  }

  /**
   * Has-cover rows become checkable again, and the list is redrawn.
   */
  public void allowRevites()
  {
    mShouldAllowRevites = true;
    notifyDataSetChanged();
  }

  public void indicateFloatability()
  {
    mShouldIndicateFloatability = true;
    notifyDataSetChanged();
  }

  /**
   * Returns the live map, so the caller's changes bypass mCheckedContacts.
   */
  public HashMap<String, Boolean> getCheckMap()
  {
    return mCheckStates;
  }

  /**
   * A null mID always reads as unchecked.
   */
  public boolean isChecked(Invitee invitee)
  {
    boolean returnval = false;

    if(invitee.mID != null)
    {
      Boolean state = mCheckStates.get(invitee.mID);

      if(state != null)
        returnval = state;
    }

    return returnval;
  }

  /**
   * Collects only the keys whose value is true.
   */
  public ArrayList<String> getCheckedIDs()
  {
    ArrayList<String> ids = new ArrayList<String>();

    Boolean checkState;
    for(String key : mCheckStates.keySet())
    {
      checkState = mCheckStates.get(key);
      if(checkState != null && checkState)
        ids.add(key);
    }

    return ids;
  }

  /**
   * Checks the given IDs, as getCheckedIDs gave them, and reports the new count.
   */
  public void setCheckedIDs(List<String> ids)
  {
    for(String id : ids)
      mCheckStates.put(id, true);
    mCheckedContacts = getCheckedIDs().size();
    mFragment.onInviteCountUpdated(mCheckedContacts);
  }

  /**
   * Resets the checks and redraws the rows, but does not call onInviteCountUpdated.
   */
  public void resetChecked()
  {
    mCheckStates.clear();
    mCheckedContacts = 0;
    notifyDataSetChanged();
  }

  public int getInvitedCount()
  {
    return mInvitedCount;
  }

  @Override
  public int getListItemLayoutID()
  {
    return R.layout.list_item_invitee;
  }

  @Override
  public InviteeViewHolder createViewHolder(View convertMe, int position)
  {
    return new InviteeViewHolder(convertMe, mInviteeCheckedListener);
  }

  /**
   * Holders are recycled, so every visual property is set again here, including cancelling a
   * running check animation and restoring the scale it may have left.
   */
  @Override
  public void layoutItem(int position, Invitee data, InviteeViewHolder holder)
  {
    // Points the reused click listener at this row's invitee before any click can arrive.
    holder.mCheckClickListener.updateInvitee(data);

    // The invitee keeps a reference to the holder that last drew it.
    data.mViewHolder = holder;

    holder.vName.setText(data.mName);

    holder.vChecked.clearAnimation();
    holder.vChecked.animate().cancel();
    holder.vChecked.setScaleX(1f);
    holder.vChecked.setScaleY(1f);

    // Check state shows through the alpha of vChecked alone. The checked image stays laid out at
    // alpha 0 when unchecked, so setChecked can animate it.
    if(isChecked(data))
      holder.vChecked.setAlpha(1f);
    else
      holder.vChecked.setAlpha(0f);

    // Rows that are not selectable show a half-transparent box and ignore clicks.
    holder.vUnchecked.setAlpha(data.mSelectable ? 1f : 0.5f);
    holder.vBase.setClickable(data.mSelectable);

    // Already-floated rows win only when indicateFloatability was called. They keep their checkbox
    // and show a faint cover icon.
    if(mShouldIndicateFloatability && data.mAlreadyFloated != null && data.mAlreadyFloated)
    {
      holder.vCheckIcon.setVisibility(View.GONE);
      holder.vChecked.setVisibility(View.VISIBLE);
      holder.vUnchecked.setVisibility(View.VISIBLE);
      holder.vBase.setClickable(data.mSelectable);

      holder.vCoverIcon.setVisibility(View.VISIBLE);
      holder.vCoverIcon.setAlpha(0.35f);

      holder.vNumber.setText(R.string.already_floated);
      holder.vNumber.setVisibility(View.VISIBLE);
    } else  if(data.mHasCover != null && data.mHasCover)
    {

      // Without revites, a has-cover row shows a static check icon and cannot be clicked.
      if(!mShouldAllowRevites)
      {
        holder.vCheckIcon.setVisibility(View.VISIBLE);
        holder.vChecked.setVisibility(View.GONE);
        holder.vUnchecked.setVisibility(View.GONE);
        holder.vBase.setClickable(false);

        holder.vCoverIcon.setVisibility(View.GONE);
      } else
      {
        holder.vCheckIcon.setVisibility(View.GONE);
        holder.vChecked.setVisibility(View.VISIBLE);
        holder.vUnchecked.setVisibility(View.VISIBLE);

        holder.vCoverIcon.setVisibility(View.VISIBLE);
        holder.vCoverIcon.setAlpha(1f);
      }

      holder.vNumber.setText(R.string.has_cover);
      holder.vNumber.setVisibility(View.VISIBLE);
    } else
    {
      holder.vCheckIcon.setVisibility(View.GONE);
      holder.vChecked.setVisibility(View.VISIBLE);
      holder.vUnchecked.setVisibility(View.VISIBLE);
      holder.vBase.setClickable(data.mSelectable);

      holder.vCoverIcon.setVisibility(View.GONE);

      // A row with a non-empty type shows it next to its first phone number. This needs
      // mPhoneNumbers to hold at least one entry.
      if(!TextUtils.isEmpty(data.mType))
      {
        holder.vNumber.setVisibility(View.VISIBLE);
        holder.vNumber.setText(data.mType + ": " + PhoneNumberUtils.formatNumber(data.mPhoneNumbers.get(0)));
      } else
        holder.vNumber.setVisibility(View.GONE);
    }
  }
}
