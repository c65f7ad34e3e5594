package com.beldabex.android.stubs.users;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.stubs.CoverStub;
import com.beldabex.android.ui.adapters.CreditCardViewHolder;
import com.beldabex.android.ui.adapters.CreditCardsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * UserCreditCardStub is a CoverStub that is responsible for laying out the
 * credit cards in a list. Each card is represented by a {@link CreditCardViewHolder}
 * and built using an adapter ({@link CreditCardsAdapter}).
 */
public class UserCreditCardStub extends CoverStub {
	
	@Override
	public int getStubID() {
		return R.id.user_credit_card_stub;
	}

	/**
	 * OnCreditCardSelectedCallback provides a callback for when a credit card is selected from the list.
	 */
	public interface OnCreditCardSelectedCallback {
		public void onCreditCardSelected(CreditCard creditCard);
	}
	
	/**
	 * OnCreditCardDeletedCallback provides a callback for when a credit card is deleted from the list.
	 */
	public interface OnCreditCardDeletedCallback {
		public void onCreditCardDeleted(CreditCard creditCard);
	}
	
	/**
	 * OnCreditCardUnDeletedCallback provides a callback for when a credit card deletion is cancelled from the list.
	 */
	public interface OnCreditCardUnDeletedCallback {
		public void onCreditCardUnDeleted(CreditCard creditCard);
	}
	
	LinearLayout vList;
	/**
	 * Field initializers run right after super() returns, so this cast relies on vStub already
	 * being set by then. The stub's root view must be a ScrollView, or the cast throws
	 * ClassCastException.
	 */
	ScrollView vScrollView = (ScrollView)vStub;
	
	CreditCardsAdapter mAdapter;

	/**
	 * Creates a new UserCreditCardStub with a ScrollView. Get the card selected
	 * from the {@link OnCreditCardSelectedCallback} interface.
	 * Deletion is not allowed in this context.
	 * @param activity The activity context which has the view layed out in it.
	 * @param parent The parent view.
	 * @param onCreditCardSelectedCallback The callback which provides the status when a card is selected
	 * from the list
	 */
	public UserCreditCardStub(Activity activity, View parent, OnCreditCardSelectedCallback onCreditCardSelectedCallback) {
		this(activity, parent, onCreditCardSelectedCallback, null, null, false);
	}
	
	/**
	 * Creates a new UserCreditCardStub with a ScrollView. Get the card selected
	 * from the {@link OnCreditCardSelectedCallback} interface, and notification of an deleted card from the
	 * {@link OnCreditCardDeletedCallback} and {@link OnCreditCardUnDeletedCallback} interfaces. Card deletion and un-deletion is managed through the CreditCardsAdapter.
	 * @param activity The activity context which has the view layed out in it.
	 * @param parent The parent view.
	 * @param onCreditCardSelectedCallback The callback which provides the status when a card is selected
	 * from the list
	 * @param onCreditCardDeletedCallback The callback which provides the status when a card is deleted from the list
	 * @param onCreditCardUnDeletedCallback The callback which provides the status when card deletion is cancelled from the list
	 */
	public UserCreditCardStub(Activity activity, View parent, OnCreditCardSelectedCallback onCreditCardSelectedCallback, OnCreditCardDeletedCallback onCreditCardDeletedCallback, OnCreditCardUnDeletedCallback onCreditCardUnDeletedCallback) {
		this(activity, parent, onCreditCardSelectedCallback, onCreditCardDeletedCallback, onCreditCardUnDeletedCallback, true);
	}
	
	/**
	 * Creates a new UserCreditCardStub with a ScrollView. Get the card selected
	 * from the {@link OnCreditCardSelectedCallback} interface, and notification of an deleted card from the
	 * {@link OnCreditCardDeletedCallback} and {@link OnCreditCardUnDeletedCallback} interfaces. Card deletion and un-deletion is managed through the CreditCardsAdapter.
	 * Deletion of cards is allowed if allowDeleting is true.
	 * @param activity The activity context which has the view layed out in it.
	 * @param parent The parent view.
	 * @param onCreditCardSelectedCallback The callback which provides the status when a card is selected
	 * from the list
	 * @param onCreditCardDeletedCallback The callback which provides the status when a card is deleted from the list
	 * @param onCreditCardUnDeletedCallback The callback which provides the status when card deletion is cancelled from the list
	 * @param allowDeleting Whether or not deleting cards will be allowed in the given context.
	 */
	public UserCreditCardStub(Activity activity, View parent, OnCreditCardSelectedCallback onCreditCardSelectedCallback, OnCreditCardDeletedCallback onCreditCardDeletedCallback, OnCreditCardUnDeletedCallback onCreditCardUnDeletedCallback, boolean allowDeleting) {
		super(activity, parent);
		// The adapter starts with no items. layoutStub supplies the cards through setItems before
		// any row view is requested.
		mAdapter = new CreditCardsAdapter(getContext(), null, allowDeleting, onCreditCardSelectedCallback, onCreditCardDeletedCallback, onCreditCardUnDeletedCallback);
		vList = (LinearLayout) vStub.findViewById(R.id.user_credit_card_items);
	}
	
	/**
	 * Lays out all the credit cards onto the ScrollView.
	 * @param creditCards A list of cards to layout the credit cards via their view holders.
	 * @param defaultCard A default card that should be set.
	 */
	public void layoutStub(List<CreditCard> creditCards, CreditCard defaultCard) {

		// copy the cards into a new list for the adapter
		List<CreditCard> enabledCards = new ArrayList<CreditCard>();
		// creditCards must not be null. The copy keeps the caller's list separate from the
		// adapter's list.
		for(CreditCard creditCard : creditCards) {
			enabledCards.add(creditCard);
		}
		

		// -1 marks "no default card" when defaultCard is null.
		mAdapter.setDefaultCardID(defaultCard == null ? -1 :
				defaultCard.identifier.intValue());
		mAdapter.setItems(enabledCards);
				

		// Existing rows are reused by position instead of being rebuilt. With 2 existing rows and
		// 4 cards, rows 0 and 1 are rebound and 2 new rows are created and appended.
		int viewCount = vList.getChildCount();
		int creditCardCount = enabledCards.size();

		int iteratorCount = Math.max(viewCount, creditCardCount);

		for (int i = 0; i < iteratorCount; i++) {

			// get our card
			CreditCard creditCard = null;
			if (i < creditCardCount) {
				creditCard = enabledCards.get(i);
			}

			// get the view if there is one
			View cardView = null;
			if (i < viewCount) {
				cardView = vList.getChildAt(i);
			}

			// The adapter either rebinds the existing view at this index or creates a new one when
			// cardView is null.
			if (creditCard != null) {

				// if we have a credit card to layout
				boolean newView = (cardView == null);

				// create our view
				cardView = mAdapter.getView(i, cardView, vList);

				// Only newly created views are added. A reused view already belongs to vList, and
				// adding it again would throw IllegalStateException.
				if (newView) {
					vList.addView(cardView);
				}

			} else if (cardView != null) {
				vList.removeViews(i, viewCount - i);
				break;
			}

		}

	}
	
	/**
	 * Hides the card represented by the given ID.
	 * @param cardID Identifier of the card to be hidden.
	 * @param onHiddenRunnable Optional runnable to be set on the {@link CreditCardViewHolder} to give feedback on the state of the card when it is hidden. 
	 */
	public void hideCard(int cardID, Runnable onHiddenRunnable) {
		// Rows are matched by the card identifier held in their view holder. Only the first match
		// is hidden, and an unknown cardID does nothing.
		int childCount = vList.getChildCount();
		for (int i = 0; i < childCount; i ++) {
			View child = vList.getChildAt(i);
			// Children whose tag is not a CreditCardViewHolder, or has no card, are skipped.
			if (child != null && child.getTag() instanceof CreditCardViewHolder) {
				CreditCardViewHolder viewHolder = (CreditCardViewHolder)child.getTag();
				if (viewHolder.getCreditCard() != null && viewHolder.getCreditCard().identifier.intValue() == cardID) {
					viewHolder.hide(onHiddenRunnable);
					return;
				}
			}
		}
	}
	
	/**
	 * Cancels the hiding of the card if the hiding exists.
	 */
	public void cancelHiding() {
		// Every card row is told to cancel, so the caller does not need to know which card was
		// being hidden.
		int childCount = vList.getChildCount();
		for (int i = 0; i < childCount; i ++) {
			View child = vList.getChildAt(i);
			if (child != null && child.getTag() instanceof CreditCardViewHolder) {
				CreditCardViewHolder viewHolder = (CreditCardViewHolder)child.getTag();
				viewHolder.cancelHiding();
			}
		}
	}

	/**
	 * Scroll the credit card stub to the top
	 */
	public void scrollToTop() {
		vScrollView.smoothScrollTo(0, 0);
	}
}
