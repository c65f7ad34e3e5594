/*
 * Base holder that stores itself in its view's tag so it can be read back when the view is
 * recycled.
 */
package com.beldabex.android.ui.adapters;

import android.view.View;

public abstract class ViewHolder {
    public View vBase;
    
    public ViewHolder(View convertView) {
        vBase = convertView;
        vBase.setTag(this);
    }
    
    public void resetViewHolder() {
        
    }
}
