/*
 * Turns touch events on a view into swipe and tap callbacks. onTouch feeds every event to a
 * GestureDetector, and its fling listener picks the dominant axis and direction and calls one of
 * the four swipe methods, while a single tap calls onTap. The constructor is protected, so the
 * class is used through a subclass that overrides the directions it needs.
 */
package fi.melvotra.ta.android.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener
{
    private final GestureDetector gestureDetector;

    protected SwipeListener(Context ctx)
    {
        gestureDetector = new GestureDetector(ctx, new FlingListener());
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        private final int SWIPE_THRESHOLD = 100;
        private final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true here makes onTouch return true on the down event, so the view keeps
            // sending the rest of the gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;
            try
            {
                // Get swipe delta value in x axis
                float diffX = e2.getX() - e1.getX();

                // Get swipe delta value in y axis
                float diffY = e2.getY() - e1.getY();

                // Example: a move of dx 150 and dy -40 at 300 px/s counts as horizontal, clears
                // both 100 thresholds and calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        // right
                        if (diffX > 0)
                            onSwipeRight();

                            // left
                        else
                            onSwipeLeft();
                    }
                }
                else
                {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        // down
                        if (diffY > 0)
                            onSwipeDown();
                            // up
                        else
                            onSwipeUp();
                    }
                }
                result = true;
            }
            catch (Exception exception)
            {
                // A direction method that is not overridden throws, so its exception lands here,
                // is printed, and result stays false.
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            onTap();
            return super.onSingleTapUp(e);
        }

    }
    public void onSwipeLeft() {
        throw new NullPointerException();
    }

    public void onSwipeRight() {
        throw new NullPointerException();
    }

    public void onTap() { }

    public void onSwipeUp() {
        throw new NullPointerException();
    }
    public void onSwipeDown() {
        throw new NullPointerException();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        // The value returned here, which decides whether the view consumes each event, is whatever
        // the detector reports.
        return gestureDetector.onTouchEvent(event);
    }

}
