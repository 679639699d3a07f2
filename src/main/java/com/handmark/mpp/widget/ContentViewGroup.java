/*
 * Shows a horizontal pager that displays one child screen at a time, with screen n sitting at
 * scroll offset n times the view width. With an adapter set, only a window of previous, current
 * and next views is kept as children; mBaseScreen is the adapter index of child 0, so screen s is
 * child s minus mBaseScreen. Touch, focus and the public scroll methods all end in scrollToScreen,
 * which records a target in mNextScreen and starts the Scroller. computeScroll animates each frame
 * and, once the Scroller stops, commits the target through setCurrentScreenInternal, which
 * rebuilds or shifts the window and then notifies the ViewChangeListener. Without an adapter every
 * child is a screen and mBaseScreen stays 0.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

/**
 * takes a set of listItems and scrolls each listItem one at a time
 */
public class ContentViewGroup extends ViewGroup
{
    private static final String TAG = "mpp:ContentViewGroup";

    /**
     * Marks mNextScreen as having no pending target screen.
     */
    private static final int INVALID_SCREEN = -1;
    
    /**
    * Listener interface.
    */
    public interface ViewChangeListener
    {
        /**
        * The current screen has changed
        * @param view New current view
        */    
        void onFinishedScroll(View view);

        /**
        * The user clicked on the current view
        */        
        void onLayoutClicked();
    };
     
    /**
     * current screen being displayed
     */
    private int mCurrentScreen;
    
    /**
     * first child being displayed
     */
    private int mBaseScreen;

    /**
     * flag first layout executed
     */
    private boolean mFirstLayout = true;

    /**
     * next screen to be displayed
     */
    private int mNextScreen = INVALID_SCREEN;
    
    /**
     * track last x,y touch position
     */
    private float mLastMotionX;
    /**
     * The Y coordinate is used only in onInterceptTouchEvent, to tell vertical movement from
     * horizontal; X is also updated during drags in onTouchEvent.
     */
    private float mLastMotionY;
    
    public ContentViewGroup(Context context) 
    {
        this(context, null);
    }

    public ContentViewGroup(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public ContentViewGroup(Context context, AttributeSet attrs, int defStyle) 
    {
        // The mScroller field initializer runs after this super call returns, so its getContext()
        // already sees the context passed here.
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l)
    {
        // The listener is not set on the group itself; it is pushed to each child present at the
        // time of the call.
        mLongClickListener = l;
        updateOnLongClickListener();
    }
    
    private void updateOnLongClickListener()
    {
        int count = getChildCount();
        for(int i=0;i<count;i++)
            getChildAt(i).setOnLongClickListener(mLongClickListener);
    }    
    
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // As with long clicks, the listener goes to the children present now rather than to this
        // group.
        mClickListener = l;
        updateOnClickListener();
    }

    private void updateOnClickListener()
    {
        int count = getChildCount();
        for(int i=0;i<count;i++)
            getChildAt(i).setOnClickListener(mClickListener);
    }    
    
    @Override
    public void computeScroll() 
    {
        // Called by the framework while drawing; while the Scroller still runs, the scroll
        // position follows it and postInvalidate asks for another frame.
        if (mScroller.computeScrollOffset()) 
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        else if (mNextScreen != INVALID_SCREEN && mNextScreen != mCurrentScreen) 
        {
            // mNextScreen is cleared before committing, so later frames with a finished Scroller
            // see INVALID_SCREEN and the commit happens once per scroll.
            int nextScreen = mNextScreen;
            mNextScreen = INVALID_SCREEN;
            // The target is clamped again in case the screen count changed mid-animation; with 5
            // screens a target of 7 commits as 4.
            setCurrentScreenInternal(Math.max(0, Math.min(nextScreen, getScreenCount() - 1)));         
            
            // The listener runs after the window is rebuilt, so getCurrentScreenView already
            // returns the new current child.
            if( mListener != null )
                mListener.onFinishedScroll(getCurrentScreenView());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();
        for (int i = 0; i < count; i++) 
        {
            View child = getChildAt(i);
            if( child != null )
            {
                LayoutParams lp = child.getLayoutParams();
                if( lp == null )
                {
                    // Children without layout params get fill-parent both ways, so the height spec
                    // below has a value to work from.
                    lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    child.setLayoutParams(lp);
                }
                // Vertical padding is taken from the height spec, while the full width spec goes
                // to each child unchanged, which makes one child one page wide.
                final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
                child.measure(widthMeasureSpec, childHeightSpec);
            }
        }

        // On the first measure the group jumps without animation to a screen set before layout;
        // screen 2 at width 480 gives scrollX 960.
        if (mFirstLayout) 
        {
            scrollTo(mCurrentScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
            mFirstLayout = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        try
        {
            // Children start at the base screen's offset so scroll positions stay in whole-list
            // units; with base 4 and width 480, child 0 sits at 1920 and scrollX 2400 shows child
            // 1.
            int childLeft = mBaseScreen * getWidth();
            
            int count = getChildCount();
            for (int i = 0; i < count; i++) 
            {
                View child = getChildAt(i);
                if ( child != null ) 
                {
                    // GONE children take no slot, so the children after them move one page left.
                    if( child.getVisibility() != View.GONE )
                    {
                        final int childWidth = child.getMeasuredWidth();
                        child.layout(childLeft, getPaddingTop(), childLeft+childWidth, getPaddingTop() + child.getMeasuredHeight());
                        childLeft += childWidth;
                    }
                }
            }
        }
        catch(ClassCastException e)
        {
            // Any exception is logged and the remaining children are left where they were.
            Diagnostics.e(TAG, e);
        }
        catch( Exception e)
        {
            Diagnostics.e(TAG, e);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) 
    {
        int screen = indexOfChild(child);

        // Nothing is scrolled here; the result is false only when the current screen's child asks
        // while no scroll animation is running, and true otherwise.
        return screen != (mCurrentScreen-mBaseScreen) || !mScroller.isFinished();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // During a scroll, focus goes to the screen being scrolled to rather than the one being
        // left.
        int focusableScreen;
        if (mNextScreen != INVALID_SCREEN) 
            focusableScreen = mNextScreen;
        else 
            focusableScreen = mCurrentScreen;
        
        if( getChildCount() > 0 )
        {
            View v = getChildAt(focusableScreen-mBaseScreen);
            if( v != null )
                v.requestFocus(direction, previouslyFocusedRect);
        }

        // Reports false even when a child did take focus.
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) 
    {
        // Left or right focus moves that found no target inside the screen turn into a page scroll
        // to the neighbour; at either end the move goes to the superclass.
        if (direction == View.FOCUS_LEFT) 
        {
            if (getCurrentScreen() > 0) 
            {
                scrollToScreen(getCurrentScreen() - 1);
                return true;
            }
        } 
        else if (direction == View.FOCUS_RIGHT) 
        {
            if (getCurrentScreen() < getScreenCount() - 1) 
            {
                scrollToScreen(getCurrentScreen() + 1);
                return true;
            }
        }
        
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) 
    {
        //add buttons of current screen and of screen in given direction
        View cView = getChildAt(mCurrentScreen - mBaseScreen);
        // Only the current screen and at most one neighbour in the requested direction contribute;
        // with no current child, for instance an empty adapter, nothing is added and an error is
        // logged.
        if( cView != null)
        {
            getChildAt(mCurrentScreen - mBaseScreen).addFocusables(views, direction);
            if (direction == View.FOCUS_LEFT) 
            {
                // The index checks keep the neighbour inside the child list, so the first and last
                // windowed children offer no neighbour on their outer side.
                if (mCurrentScreen - mBaseScreen > 0)
                    getChildAt(mCurrentScreen - mBaseScreen - 1).addFocusables(views,
                                                                               direction);
            } 
            else if (direction == View.FOCUS_RIGHT) 
            {
                if (mCurrentScreen - mBaseScreen < getChildCount() - 1)
                    getChildAt(mCurrentScreen - mBaseScreen + 1).addFocusables(views,direction);
            }
        }
        else
        {
            Diagnostics.e("ContentViewGroup", "addFocusables - view is null");
        }
    }
    
    /**
     * REST means no gesture is claimed, SCROLLING means a horizontal drag owned by this group, and
     * DEFERRED means vertical movement left to the children, which a later mostly horizontal move
     * can still turn into SCROLLING.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int TOUCH_STATE_SCROLLING_DEFERRED = 2;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
        boolean retVal = false;
        final int action = ev.getAction();
        
        // Once a drag is claimed, every later move is intercepted without rechecking the slop.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState == TOUCH_STATE_SCROLLING)) 
            retVal = true;
        else
        {
            final float x = ev.getX();
            final float y = ev.getY();
            switch (action) 
            {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mAllowLongPress = true;
                    // A touch that lands while the Scroller is still running is claimed at once,
                    // so onTouchEvent gets the down event and stops the animation.
                    mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // mLastMotionX and mLastMotionY are not updated in this method, so both
                    // distances are measured from the down point.
                    final int xDiff = (int) Math.abs(x - mLastMotionX);
                    final int yDiff = (int) Math.abs(y - mLastMotionY);

                    final int touchSlop = ViewConfiguration.getTouchSlop();
                    boolean xMoved = xDiff > touchSlop;
                    boolean yMoved = yDiff > touchSlop;

                    // With a slop of 16, moving 20 across and 5 down sets SCROLLING, moving 5
                    // across and 20 down sets DEFERRED, and moving 20 both ways leaves the state
                    // as it was.
                    if (xMoved || yMoved) 
                    {
                        if (xMoved && !yMoved) 
                            mTouchState = TOUCH_STATE_SCROLLING;

                        if (yMoved && !xMoved) 
                            mTouchState = TOUCH_STATE_SCROLLING_DEFERRED;
                        
                        // The first move past the slop cancels any pending long press on the
                        // current child, and does so only once per gesture.
                        if (mAllowLongPress) 
                        {
                            mAllowLongPress = false;
                            
                            final View currentScreen = getChildAt(mCurrentScreen - mBaseScreen);
                            currentScreen.cancelLongPress();
                        }
                    }
                    
                    break;
                    
                case MotionEvent.ACTION_UP:
                    // A release with no drag claimed counts as a tap on the layout; a release
                    // after vertical movement does not.
                    if( mListener != null && mTouchState == TOUCH_STATE_REST)
                        mListener.onLayoutClicked();

                    mTouchState = TOUCH_STATE_REST;
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                    mTouchState = TOUCH_STATE_REST;
                    break;
            }

            // Events are intercepted only while a horizontal drag is in progress.
            retVal = mTouchState == TOUCH_STATE_SCROLLING;
        }

        return retVal;
    }

    private VelocityTracker mVelocityTracker;
    /**
     * Compared against the velocity from computeCurrentVelocity(1000), so the unit is pixels per
     * second.
     */
    private static final int SNAP_VELOCITY = 500;
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
        // The tracker is created on first use and released only when a drag ends in ACTION_UP;
        // otherwise it is kept and goes on collecting events.
        if (mVelocityTracker == null) 
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        
        mVelocityTracker.addMovement(ev);

        int action = ev.getAction();
        final float x = ev.getX();

        switch (action) 
        {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running scroll at its current position.
                if (!mScroller.isFinished()) 
                {
                    mScroller.abortAnimation();
                }
                
                mLastMotionX = x;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) 
                {
                    // deltaX is positive when the finger moves left, which scrolls the content
                    // toward later screens.
                    int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;
                    int scrollX = getScrollX();
                    
                    if (deltaX < 0) 
                    {
                        if (scrollX > 0) 
                        {
                            // Scrolling back stops at offset 0; with scrollX 30 and deltaX -50 the
                            // group moves only 30.
                            scrollBy(Math.max(-scrollX, deltaX), 0);
                        }
                    } 
                    else if (deltaX > 0)
                    {
                        // Room to the right is the last child's right edge minus the visible area;
                        // with right 1440, scrollX 900 and width 480 there are 60 pixels left, so
                        // a deltaX of 100 moves 60.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                        if (availableToScroll > 0) 
                        {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }
                break;
                 
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) 
                {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);
                    // A positive velocity means the finger moved right, which asks for the
                    // previous screen.
                    int velocityX = (int) velocityTracker.getXVelocity();

                    if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) 
                    {
                        // Fling hard enough to move left
                        scrollToScreen(mCurrentScreen - 1);
                    } 
                    else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getScreenCount() - 1) 
                    {
                        // Fling hard enough to move right
                        scrollToScreen(mCurrentScreen + 1);
                    } 
                    else 
                    {
                        // Without a fling, the screen whose half-way point has been passed is
                        // chosen; at width 480, scrollX 700 gives (700+240)/480 = 1 and scrollX
                        // 730 gives 2.
                        int screenWidth = getWidth();
                        int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
                        scrollToScreen(whichScreen);
                        
                    }

                    if (mVelocityTracker != null) 
                    {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                mTouchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
        }

        // Returns true so this view goes on receiving the rest of the gesture.
        return true;
    }

    /**
     * scroll to left view
     */
    public void scrollLeft() 
    {
        // Ignored while a target is pending or the Scroller runs, so each step is committed by
        // computeScroll before the next one begins.
        if (mNextScreen == INVALID_SCREEN && mCurrentScreen > 0 && mScroller.isFinished()) 
            scrollToScreen(mCurrentScreen-1);
    }

    /**
     * scroll to right view
     */
    public void scrollRight() 
    {
	    if (mNextScreen == INVALID_SCREEN && mCurrentScreen < getScreenCount()-1 && mScroller.isFinished()) 
            scrollToScreen(mCurrentScreen+1);
    }
    
    /**
     * scroll to view
     */
    public void scrollToScreen(int whichScreen) 
    {
        // The target is clamped to the valid screens; a snap back to the current screen still
        // animates back to its offset.
        whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount()-1));
        
        final boolean changingScreens = whichScreen != mCurrentScreen;
        // A snap back to the current screen leaves no change pending.
        mNextScreen = changingScreens ? whichScreen : INVALID_SCREEN;

        View focusedChild = getFocusedChild();
        // Focus is cleared only when it sits in the screen being left.
        if (focusedChild != null && changingScreens && focusedChild == getChildAt(mCurrentScreen-mBaseScreen)) 
            focusedChild.clearFocus();
        
        int scrollX = getScrollX();
        // The target offset is absolute, and the duration is 2 ms per pixel; scrolling from 700 to
        // 480 has dx -220 and lasts 440 ms.
        int dx = whichScreen * getWidth() - scrollX;
        mScroller.startScroll(scrollX, 0, dx, 0, Math.abs(dx)*2);
        invalidate();
    }

    /**
     * allow long press
     */
    private boolean mAllowLongPress;
    public boolean allowLongPress() 
    {
        // True from a touch down until the first move past the touch slop.
        return mAllowLongPress;
    }
    
    /**
     * get current displayed screen
     */
    public int getCurrentScreen() 
    {
        return mCurrentScreen;
    }
    
    public View getCurrentScreenView()
    {
        // Screen indices are turned into child indices through mBaseScreen; getChildAt returns
        // null when that view isn't in the window.
        return getChildAt(mCurrentScreen-mBaseScreen);
    }
    
    public View getNextScreenView()
    {
        return getChildAt(mCurrentScreen-mBaseScreen+1);
    }

    public View getPrevScreenView()
    {
        return getChildAt(mCurrentScreen-mBaseScreen-1);
    }

    /**
     * Sets the current screen immediately, without a transition.
     */
    public void setCurrentScreen(int currentScreen) 
    {
        // Commits without animation and moves the scroll offset straight to the screen.
        setCurrentScreenInternal(Math.max(0, Math.min(currentScreen, getScreenCount() - 1)));
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }
    
    private void setCurrentScreenInternal(int currentScreen)
    {
        int oldCurrentScreen = mCurrentScreen;
        mCurrentScreen = currentScreen;
        
        if( mAdapter != null )
        {
            // The window starts one before the current screen, so the previous view is child 0,
            // except at screen 0, which has no previous view.
            if( mCurrentScreen == 0 )
                mBaseScreen = 0;
            else
                mBaseScreen = mCurrentScreen-1;

            // The window is rebuilt when it is empty or the screen moved by more than one; going
            // from 2 to 5 gives children 4, 5 and 6 with base 4.
            if( getChildCount() == 0 || Math.abs(mCurrentScreen-oldCurrentScreen) > 1 )
            {
                //jump to non adjacent listItem
                
                View prevView = null;
                // The old children, taken by position, are offered to the adapter for reuse; all
                // are removed first, and the previous view is added at index 0 last so the order
                // is previous, current, next.
                if( getChildCount() > 0 )
                    prevView = getChildAt(0);
                
                View currView = null;
                if( getChildCount() > 1 )
                    currView = getChildAt(1);
                
                View nextView = null;
                if( getChildCount() > 2 )
                    nextView = getChildAt(2);                
                
                removeAllViews();
                
                currView = mAdapter.getView(mCurrentScreen, currView, this);
                if( mCurrentScreen < getScreenCount()-1 )
                    nextView = mAdapter.getView(mCurrentScreen+1, nextView, this);
                else
                    nextView = null;
                
                if( mCurrentScreen > 0 )
                    prevView = mAdapter.getView(mCurrentScreen-1, prevView, this);
                else
                    prevView = null;
                
                if( currView != null )
                    addView(currView);
                if( nextView != null )
                    addView(nextView);
                if( prevView != null )
                    addView(prevView, 0);
            }
            else if( Math.abs(mCurrentScreen-oldCurrentScreen)==1 && getChildCount() != 0 )
            {
                //adjacent listItem
                
                if( mCurrentScreen-oldCurrentScreen == 1 )
                {
                    // Moving forward drops child 0, now two screens back, and reuses it for the
                    // new next view; window 2, 3, 4 moving from 3 to 4 becomes 3, 4, 5 with base
                    // 3.
                    View recycledView = null;
                    if( getChildCount() > 2 )
                    {
                        recycledView = getChildAt(0); //remove first listItem
                        removeViewAt(0);
                    }

                    // At the last screen no next view is added, leaving the window two children
                    // long.
                    if( mCurrentScreen < getScreenCount()-1 )
                        addView(mAdapter.getView(mCurrentScreen+1, recycledView, this)); //insert new listItem at end
                }
                else
                {
                    // Moving back drops the last child and adds the new previous view at the
                    // front; window 3, 4, 5 moving from 4 to 3 becomes 2, 3, 4 with base 2.
                    View recycledView = null;
                    if( getChildCount() > 2 )
                    {
                        recycledView = getChildAt(2); //remove last listItem
                        removeViewAt(2);
                    }
                    
                    if( mCurrentScreen > 0 )
                        addView(mAdapter.getView(mCurrentScreen-1, recycledView, this), 0); //insert new listItem at start
                }
            }
        }
        else
            mBaseScreen = 0;
    }
    
    /**
     * get screen count
     */
    public int getScreenCount()
    {
        // With an adapter, the screen count comes from the adapter rather than the windowed
        // children.
        return (mAdapter != null) ? mAdapter.getCount() : getChildCount();
    }
        
    /**
     * get adapter
     */    
    public Adapter getAdapter()
    {
        return mAdapter;
    }
    
    /**
     * set adapter
     */
    public void setAdapter(Adapter adapter)
    {
        mAdapter = adapter;
        // Existing children are dropped; no views are added until the current screen is set again,
        // which then finds an empty window and rebuilds it.
        removeAllViews();
    }

    /**
     * set view-change listener
     */
    public void setViewChangeListener(ViewChangeListener listener)
    {
        mListener = listener;        
    }    

    /**
     * touch-scroll state
     */
    private int mTouchState = TOUCH_STATE_REST;

    /**
     * view-change listener
     */
    private ViewChangeListener mListener = null;
    
    /**
     * long-click listener
     */
    private OnLongClickListener mLongClickListener;

    /**
     * click listener
     */
    private OnClickListener mClickListener;
    
    /**
    * adapter providing the screens
    */
    private Adapter mAdapter = null;

    /**
     * scroller to handle scrolling
     */
    private final Scroller mScroller = new Scroller(getContext());
}
