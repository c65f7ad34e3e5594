/*
 * Pairs one page of results, of any type, with a flag telling whether more pages remain; the flag
 * can change after construction.
 */
package com.beldabex.android.data;

public class PagingListWrapper<T> {

    private boolean mHasMore=false;
    private T mList;

    public PagingListWrapper(T list, boolean hasMore){
        mList = list;
        mHasMore = hasMore;
    }

    public boolean hasMore(){
        return mHasMore;
    }
    public void setHasMore(boolean hasMore){
        mHasMore = hasMore;
    }
    public T getList(){
        return mList;
    }
}
