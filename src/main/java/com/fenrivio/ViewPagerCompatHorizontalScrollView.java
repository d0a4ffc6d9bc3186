/*
 * Turns touch gestures on a horizontal scroller into page-by-page scrolling with a row of dot
 * indicators. All touches are intercepted and passed to onTouchEvent, which records the down point
 * and, on release, sorts the gesture into a vertical swipe (empty handlers) or a horizontal swipe
 * that scrolls by one view width. setPageIndicator sets pageNumber and builds the dots; the page
 * counter stays between 0 and pageNumber - 1. animation steps the pages back and forth for
 * automatic rotation.
 */
package com.fenrivio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {
    private float downX, upX;
    private float downY, upY;
    /**
     * Swipe threshold in pixels; movement of 5 or less on both axes is not treated as a swipe.
     */
    static final int MIN_DISTANCE = 5;
    static final int LEFT = 0;
    static final int RIGHT = 1;
    /**
     * Current direction of automatic stepping, flipped by animation at either end.
     */
    private int direction = RIGHT;
    private int pageSelected;
	private int pageNumber;
	ImageView[] mDotsText;
	private boolean banner;
	private Context context;

    public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	this.context = context;
    	banner = false;
    }
    
    /**
     * Returning the touch result from here means that a qualifying swipe on release takes the
     * event from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	//Intercept the event too
        return this.onTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
        // when user first touches the screen we get x and y coordinate
        case MotionEvent.ACTION_DOWN: 
        {
            downX = touchevent.getX();
            downY = touchevent.getY();
            return false;
        }
        case MotionEvent.ACTION_UP:
        {
            upX = touchevent.getX();
            upY = touchevent.getY();
            
            float deltaX = downX - upX;
            float deltaY = downY - upY;
            			
			// Vertical wins only when it passes the threshold and beats the horizontal distance.
			// Example: down (100,100), up (40,110) gives deltaX 60 and deltaY -10, so it counts as
			// horizontal, and a positive deltaX moves to the next page.
			if (Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX))
			{
				// top to bottom
				if (deltaY < 0)
				{
					this.onTopToBottomSwipe();
					return true;
				}
				// bottom to top
				if (deltaY > 0)
				{
					this.onBottomToTopSwipe();
					return true;
				}
			}
			// horizontal swipe
			if (Math.abs(deltaX) > MIN_DISTANCE)
			{
				if (deltaX < 0)
				{ 
					this.onLeftToRightSwipe();
					return true;
				}
				if (deltaX > 0)
				{ 
					this.onRightToLeftSwipe();
					return true;
				}
			}
			return false;
        }
      }
       return false;
    }
 
    public void onRightToLeftSwipe()
    {
    	// Moves only if a next page exists, so with pageNumber 0 (no indicator set) swipes do
    	// nothing.
    	if (pageSelected < pageNumber - 1)
    	{
    		pageSelected ++;
    		smoothScrollBy(this.getWidth() + 0, 0);
    		// setScaleX and setScaleY need Honeycomb, so older versions scroll without changing
    		// the dots. All dots shrink to 0.5 and the selected one grows to 0.8.
    		if (Utilities.hasHoneycomb())
    		{
	    		for (int i = 0; i < pageNumber; i ++)
	    	  	{
	    			mDotsText[i].setScaleX(0.5f);
	    			mDotsText[i].setScaleY(0.5f);
	    	  	}
	    	    mDotsText[pageSelected].setScaleX(0.8f);
	    	    mDotsText[pageSelected].setScaleY(0.8f);
    		}
    	}
    }
 
    public void onLeftToRightSwipe()
    {
    	if (pageSelected > 0)
    	{
    		pageSelected --;
    		smoothScrollBy(0 - this.getWidth(), 0);
    		if (Utilities.hasHoneycomb())
    		{
	    		for (int i = 0; i < pageNumber; i ++)
	    	  	{
	    			mDotsText[i].setScaleX(0.5f);
	    			mDotsText[i].setScaleY(0.5f);
	    	  	}
	    	    mDotsText[pageSelected].setScaleX(0.8f);
	    	    mDotsText[pageSelected].setScaleY(0.8f);
    		}
    	}
    }
 
    public void onTopToBottomSwipe()
    {
    }
 
    public void onBottomToTopSwipe()
    {
    }
    
    public void animation()
    {
    	// Steps in a ping-pong pattern. With 3 pages the index goes 0, 1, 2, turns LEFT, then 1,
    	// 0, and turns RIGHT again.
    	if (direction == RIGHT)
    	{
    		this.onRightToLeftSwipe();
    		if (pageSelected >= (pageNumber - 1))
    			direction = LEFT;
    	}
    	else
    	{
    		this.onLeftToRightSwipe();
    		if (pageSelected <= 0)
    			direction = RIGHT;
    	}
    }
    
    public void setPageIndicator(LinearLayout layout, int number)
    {
    	// One page or fewer leaves the layout and pageNumber unchanged, so no dots appear.
    	if (number > 1)
    	{
	        layout.removeAllViews();
			pageNumber = number;
			mDotsText = new ImageView[number];	  
			for (int i = 0; i < number; i++)
			{
				mDotsText[i] = new ImageView(context);   
				Drawable dot = context.getResources().getDrawable(R.drawable.dot);
				mDotsText[i].setImageDrawable(dot);
				layout.addView(mDotsText[i]);
			}
    		if (Utilities.hasHoneycomb())
    		{
	    	  	for (int i = 0; i < pageNumber; i ++)
	    	  	{
	    			mDotsText[i].setScaleX(0.5f);
	    			mDotsText[i].setScaleY(0.5f);
	    	  	}
	    	    // The first dot is marked as selected.
	    	    mDotsText[0].setScaleX(0.8f);
	    	    mDotsText[0].setScaleY(0.8f);
    		}
    	}
    }
    
    public void setBanner(boolean banner)
    {
    	this.banner = banner;
    }
}
