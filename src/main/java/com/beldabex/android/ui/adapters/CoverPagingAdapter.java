/*
 * Adds load-more paging to a list adapter: once attached to a plain or sticky-header list, it
 * listens to scrolling and asks its listener for the next page as the user nears the end. The
 * caller reports results through setItems(items, hasMore), which shows or hides a loading footer.
 * The caller then calls onNextPageLoaded to allow the next request. mHasMore and mLoadingMore
 * together gate the request, so at most one request is outstanding at a time. Attach first, then
 * feed items, then acknowledge each page.
 */
package com.beldabex.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.beldabex.android.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class CoverPagingAdapter<T, V extends ViewHolder> extends CoverAdapter<T, V> implements
      AbsListView.OnScrollListener {

   /**
    * Each list reference and its footer stays null until the matching attachToList runs, and
    * setItems skips any list that is still null.
    */
   private StickyListHeadersListView vStickyHeaderList;
   private ListView vList;
   private View vPagingFooter;
   private View vStickyHeaderPagingFooter;
   /**
    * Starts false, so no page is requested until setItems reports that more items exist.
    */
   private boolean mHasMore = false;
   private boolean mLoadingMore = false;
   private OnNextPageRequestedListener mNextPageRequestedListener;

   public CoverPagingAdapter(Context context, List<T> items, OnNextPageRequestedListener onNextPageRequestedListener) {
      super(context, items);
      mNextPageRequestedListener = onNextPageRequestedListener;
   }

   public void attachToList(StickyListHeadersListView list) {
      // Does nothing unless the concrete subclass also implements StickyListHeadersAdapter, since
      // the list needs that adapter type.
      if (this instanceof StickyListHeadersAdapter) {
         vStickyHeaderList = list;
         vStickyHeaderPagingFooter = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading_footer, null);
         // Adding a footer before setAdapter lets the list accept footers later. Removing it right
         // away keeps it hidden until setItems reports more items.
         vStickyHeaderList.addFooterView(vStickyHeaderPagingFooter);
         vStickyHeaderList.setAdapter((StickyListHeadersAdapter) this);
         vStickyHeaderList.removeFooterView(vStickyHeaderPagingFooter);
         vStickyHeaderList.setOnScrollListener(this);
      }
   }

   public void attachToList(ListView list) {
      vList = list;
      vPagingFooter = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading_footer, null);
      vList.addFooterView(vPagingFooter);
      vList.setAdapter(this);
      vList.removeFooterView(vPagingFooter);
      vList.setOnScrollListener(this);
   }

   /**
    * The footer-count checks keep the footer from being added twice or removed when absent, and
    * they assume it is the only footer. A ClassCastException from adding or removing is printed
    * and skipped. mLoadingMore is not reset here, so callers still need onNextPageLoaded.
    */
   public void setItems(List<T> items, boolean hasMore) {
      setItems(items);
      mHasMore = hasMore;
      if (mHasMore) {
         if (vList != null && vList.getFooterViewsCount() == 0) {
            try {
               vList.addFooterView(vPagingFooter);
            } catch (ClassCastException e) {
               e.printStackTrace();
            }
         }
         if (vStickyHeaderList != null && vStickyHeaderList.getFooterViewsCount() == 0) {
            try {
               vStickyHeaderList.addFooterView(vStickyHeaderPagingFooter);
            } catch (ClassCastException e) {
               e.printStackTrace();
            }
         }
      } else {
         if (vList != null && vList.getFooterViewsCount() > 0) {
            try {
               vList.removeFooterView(vPagingFooter);
            } catch (ClassCastException e) {
               e.printStackTrace();
            }
         }
         if (vStickyHeaderList != null && vStickyHeaderList.getFooterViewsCount() > 0) {
            try {
               vStickyHeaderList.removeFooterView(vStickyHeaderPagingFooter);
            } catch (ClassCastException e) {
               e.printStackTrace();
            }
         }
      }
   }

   public interface OnNextPageRequestedListener {

      public void onNextPageRequested();
   }

   /**
    * Until this runs after a request, onScroll sends no further requests, even when more items
    * exist.
    */
   public void onNextPageLoaded() {
      mLoadingMore = false;
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Intentionally blank
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if (!mLoadingMore && mHasMore) {
         // The request fires once the rows shown come within half the item count of the end,
         // with that distance capped at 100. For
         // example, 40 items gives 20, and 300 items gives 100.
         int lookAheadCount = (int) Math.min(100f, 0.5f * getCount());
         // With 40 items the lookahead is 20, so the request fires once firstVisibleItem plus
         // visibleItemCount passes 20, for example at 12 plus 10.
         if (firstVisibleItem + visibleItemCount > (getCount() - lookAheadCount)) {
            // Set before the listener runs, so scroll events during the load cannot send a second
            // request.
            mLoadingMore = true;
            if (mNextPageRequestedListener != null) {
               mNextPageRequestedListener.onNextPageRequested();
            }
         }
      }
   }
}
