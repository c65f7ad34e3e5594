/*
 * Binds one credit card row and turns its taps into card-level callbacks. A tap on the row reports
 * the currently bound card as selected. The delete button hands off to a CoverUndoStub, which
 * later reports either a delete or an undo, both mapped to the bound card. The listeners read
 * mCreditCard and the callback fields when they fire, not when they are created. So a recycled
 * holder always reports whatever card setCreditCard last bound.
 */
package com.beldabex.android.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;
import com.beldabex.android.data.CreditCard;
import com.beldabex.android.stubs.CoverUndoStub;
import com.beldabex.android.stubs.users.UserCreditCardStub;

public class CreditCardViewHolder extends ViewHolder {
   CreditCard mCreditCard;

   View vContent;
   ImageView vIcon;
   TextView vLastFour;
   TextView vExpiration;
   View vDelete;
   CoverUndoStub vUndo;

   UserCreditCardStub.OnCreditCardSelectedCallback mCreditCardSelectedCallback;
   UserCreditCardStub.OnCreditCardDeletedCallback mCreditCardDeletedCallback;
   UserCreditCardStub.OnCreditCardUnDeletedCallback mCreditCardUnDeletedCallback;

   public CreditCardViewHolder(Activity activity, View convertView,
         UserCreditCardStub.OnCreditCardSelectedCallback creditCardSelectedCallback,
         UserCreditCardStub.OnCreditCardDeletedCallback creditCardDeletedCallback,
         UserCreditCardStub.OnCreditCardUnDeletedCallback onCreditCardUnDeletedCallback) {
      super(convertView);

      // Registered before the callback fields are assigned, which works because the field is read
      // only when a click happens.
      vBase.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            if (mCreditCardSelectedCallback != null) {
               mCreditCardSelectedCallback.onCreditCardSelected(mCreditCard);
            }
         }
      });

      vContent = convertView.findViewById(R.id.creditcardlistitem_content);
      vIcon = (ImageView) convertView.findViewById(R.id.creditcardlistitem_icon);
      vLastFour = (TextView) convertView.findViewById(R.id.creditcardlistitem_lastfour);
      vExpiration = (TextView) convertView.findViewById(R.id.creditcardlistitem_expiration);
      vDelete = convertView.findViewById(R.id.creditcardlistitem_delete);
      // vUndo is created below this line. It is non-null by the time a click can arrive, because
      // construction finishes first.
      vDelete.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            vUndo.onDeleted();
         }
      });

      // The stub's listIndex argument is ignored. Both callbacks receive the held card instead, so
      // they depend on setCreditCard having been called for this row.
      vUndo = new CoverUndoStub(activity, vBase, vContent, R.string.creditcardlistitem_delete_undotext,
            new CoverUndoStub.OnDeleteUndoListener() {

               @Override
               public void onRowDeleted(int listIndex) {
                  if (mCreditCardDeletedCallback != null) {
                     mCreditCardDeletedCallback.onCreditCardDeleted(mCreditCard);
                  }
               }

               @Override
               public void onRowUnDeleted(int listIndex) {
                  if (mCreditCardUnDeletedCallback != null) {
                     mCreditCardUnDeletedCallback.onCreditCardUnDeleted(mCreditCard);
                  }
               }
            });

      mCreditCardSelectedCallback = creditCardSelectedCallback;
      mCreditCardDeletedCallback = creditCardDeletedCallback;
      mCreditCardUnDeletedCallback = onCreditCardUnDeletedCallback;
   }

   /**
    * Passes the runnable straight to the undo stub, which decides when it runs.
    */
   public void hide(Runnable onHiddenRunnable) {
      vUndo.hide(onHiddenRunnable);
   }

   public void cancelHiding() {
      vUndo.cancelHiding();
   }

   /**
    * The adapter calls this at the end of each layout pass. Before the first call the row reports
    * null to every callback.
    */
   public void setCreditCard(CreditCard creditCard) {
      mCreditCard = creditCard;
   }

   public CreditCard getCreditCard() {
      return mCreditCard;
   }
}
