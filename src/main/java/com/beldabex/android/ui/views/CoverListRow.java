/*
 * List row made of an image, a label, and a description held in two TextViews, one plain and one
 * used for highlighting. setDescription keeps both TextViews in sync. highlightDescription fades
 * the highlight copy in and schedules it to fade back out. XML attributes can supply the image,
 * label and description when the row is inflated.
 */
package com.beldabex.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldabex.android.R;

public class CoverListRow extends FrameLayout {

    private View vBase;
    private ImageView vImage;
    private TextView vLabel, vDescription, vDescriptionHighlight;
    
    public CoverListRow(Context context) {
        super(context);
        initialize(context, null);
    }
    
    public CoverListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }
    
    public CoverListRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    
    private void initialize(Context context, AttributeSet attrs) {
        vBase = View.inflate(getContext(), R.layout.view_cover_list_row, this);
        vImage = (ImageView)vBase.findViewById(R.id.vImage);
        vLabel = (TextView)vBase.findViewById(R.id.vLabel);
        vDescription = (TextView)vBase.findViewById(R.id.vDescription);
        vDescriptionHighlight = (TextView)vBase.findViewById(R.id.vDescriptionHighlight);
        
        if(attrs != null) {
            // Indices 0, 1 and 2 are the drawable, label and description, matching the order in
            // R.styleable.CoverListRow.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverListRow);
            setLabel(a.getString(1));
            setImageDrawable(a.getDrawable(0));
            setDescription(a.getString(2));
            a.recycle();
        }
    }
    
    public void setLabel(int labelResourceID) {
        setLabel(getContext().getString(labelResourceID));
    }
    
    public void setLabel(CharSequence title) {
        vLabel.setText(title);
    }
    
    public void setImageResource(int imageResourceID) {
        vImage.setImageResource(imageResourceID);
    }
    
    public void setImageDrawable(Drawable drawable) {
        vImage.setImageDrawable(drawable);
    }
    
    public void setDescription(int descriptionResourceID) {
        setDescription(getContext().getString(descriptionResourceID));
    }
    
    /**
     * Both views get the same text so the highlight always matches the visible description.
     */
    public void setDescription(CharSequence description) {
        vDescription.setText(description);
        vDescriptionHighlight.setText(description);
    }
    
    /**
     * The fade-out is posted highlightDuration ms after this call, not after the fade-in ends.
     * With a transitionTime of 300 and a highlightDuration of 1000, the highlight is fully shown
     * from 300 to 1000 ms. Each call schedules its own fade-out.
     */
    public void highlightDescription(long transitionTime, long highlightDuration) {
        vDescriptionHighlight.animate().setDuration(transitionTime).alpha(1);
        vDescriptionHighlight.postDelayed(new Runnable() {
            @Override
            public void run() {
                vDescriptionHighlight.animate().alpha(0);
            }
        }, highlightDuration);
    }
}
