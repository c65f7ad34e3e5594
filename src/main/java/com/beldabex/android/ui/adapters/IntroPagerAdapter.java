/*
 * Supplies the pages of an intro ViewPager whose number and content depend on a PagerStyle chosen
 * at construction. EXCLUDE_FIRST shifts every position up by one so the first layout is skipped,
 * and positions past the fixed layouts get a loading page labelled with its number. Each page is
 * inflated fresh, added to the container by the adapter itself, and recorded in views by position
 * until destroyItem drops it. getItemPosition returns POSITION_NONE, so every notifyDataSetChanged
 * makes the pager rebuild all pages.
 */
package com.beldabex.android.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldabex.android.R;

public class IntroPagerAdapter extends PagerAdapter {
   private LayoutInflater mInflater;
   private SparseArray<View> views = new SparseArray<View>();
   private Resources mResources;

   public enum PagerStyle {
      ONLY_FIRST, ALL, EXCLUDE_FIRST
   }

   private PagerStyle mPagerStyle;

   public IntroPagerAdapter(Context context, PagerStyle pagerStyle) {
      super();
      mResources = context.getResources();
      views = new SparseArray<View>();
      mInflater = LayoutInflater.from(context);
      mPagerStyle = pagerStyle;
   }

   @Override
   public int getCount() {
      // ALL shows the five fixed layouts plus a loading page at position 5. EXCLUDE_FIRST maps
      // positions 0 to 4 onto layouts 1 to 4 plus the loading page. ONLY_FIRST shows just the
      // first two layouts.
      switch (mPagerStyle) {
      case ONLY_FIRST:
         return 2;
      case EXCLUDE_FIRST:
         return 5;
      default:
         return 6;
      }
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return view == object;
   }

   @Override
   public View instantiateItem(ViewGroup parent, int position) {
      View root = null;

      int adjustedPosition = position;

      if (mPagerStyle == PagerStyle.EXCLUDE_FIRST) {
         adjustedPosition++;
      }
      // With EXCLUDE_FIRST, position 4 becomes 5 and falls through to the default loading page,
      // labelled "5".
      switch (adjustedPosition) {

      case 0:
         root = mInflater.inflate(R.layout.layout_intro_first, parent, false);
         break;

      case 1:
         root = mInflater.inflate(R.layout.layout_intro_second, parent, false);
         TextView secondText = ((TextView) root.findViewById(R.id.intro_second_text));
         secondText.setText(Html.fromHtml(mResources.getString(R.string.intro_second_text)));
         break;

      case 2:
         root = mInflater.inflate(R.layout.layout_intro_third, parent, false);
         TextView thirdText = ((TextView) root.findViewById(R.id.intro_third_text));
         thirdText.setText(Html.fromHtml(mResources.getString(R.string.intro_third_text)));
         break;

      case 3:
         root = mInflater.inflate(R.layout.layout_intro_fourth, parent, false);
         TextView fourthText = ((TextView) root.findViewById(R.id.intro_second_text));

         SpannableString builder = new SpannableString(mResources.getString(R.string.intro_fourth_text));
         // Both spans use fixed character offsets into the string resource, so editing that text
         // means moving these offsets with it.
         builder.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.cover_green)), 42, 73, 0);
         Drawable cam = mResources.getDrawable(R.drawable.badgecam);
         // ImageSpan draws using the drawable's bounds, so without setBounds the badge would have
         // zero size.
         cam.setBounds(0, 0, cam.getIntrinsicWidth(), cam.getIntrinsicHeight());
         builder.setSpan(new ImageSpan(cam, ImageSpan.ALIGN_BASELINE), 24, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

         fourthText.setText(builder);
         fourthText.setLineSpacing(0, 1.2f);
         break;

      case 4:
         root = mInflater.inflate(R.layout.layout_intro_fifth, parent, false);
         TextView fifthText = ((TextView) root.findViewById(R.id.intro_second_text));
         fifthText.setText(Html.fromHtml(mResources.getString(R.string.intro_fifth_text)));
         break;

      default:
         root = mInflater.inflate(R.layout.layout_loading, parent, false);
         // Labels the page with its one-based position, not the shifted one.
         final TextView text = (TextView) root.findViewById(android.R.id.text1);
         text.setText(String.valueOf(position + 1));
      }
      // Mark the second-to-last page and start the last page fully transparent
      if (position == getCount() - 2)
         root.setId(101);
      // With ONLY_FIRST the count is 2, so position 0 gets the id and the second layout at
      // position 1 starts invisible.
      if (position == getCount() - 1)
         root.setAlpha(0);

      // The view was inflated without attaching, so it is added here. The same view is returned as
      // the page key, which isViewFromObject matches by identity.
      parent.addView(root);
      views.put(position, root);
      return root;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      View view = (View) object;
      container.removeView(view);
      views.remove(position);
   }

   @Override
   public int getItemPosition(Object object) {
      return PagerAdapter.POSITION_NONE;
   }
}
