package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link android.view.View.OnTouchListener} that makes the list items in a
 * {@link ListView} dismissable. {@link ListView} is given special treatment
 * because by default it handles touches for its list items... i.e. it's in
 * charge of drawing the pressed state (the list selector), handling list item
 * clicks, etc.
 * <p/>
 * <p>While an item is being swiped, the pull-to-refresh gesture of the given
 * {@link SwipeRefreshLayout} is disabled.</p>
 * <p/>
 * <p>Example usage:</p>
 * <p/>
 * <pre>
 * SwipeTouchListener touchListener =
 * new SwipeTouchListener(
 * mListView,
 * new SwipeTouchListener.SwipeListener() {
 * public boolean canDismiss(int position) {
 * return true;
 * }
 * public void onDismiss(ListView listView, int[] reverseSortedPositions) {
 * for (int position : reverseSortedPositions) {
 * mAdapter.remove(mAdapter.getItem(position));
 * }
 * mAdapter.notifyDataSetChanged();
 * }
 * },
 * mRefreshLayout);
 * mListView.setOnTouchListener(touchListener);
 * <p/>
 * </pre>
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private ListView listView; //muj jednoduse schovany listview na ktery nabindujeme Touchlistener a s tim budeme pracovat

    private SwipeRefreshLayout refreshListView; //abych mohl vypnout swipe pro refresh, swipem doleva delam takovej smazani prvku a tim bych mohl nastartovat i refresh, takze to chci vypnout

    private long animationDuration;

    /**
     * Starts below 2 so that onTouch reads the real list width on first use; a width of 0, before
     * layout, is read again on the next event.
     */
    private int viewWidth = 1; // 1 a pak upravim na realnou sirku

    // Cached ViewConfiguration and system-wide constant values
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    // Fixed properties
    private SwipeTouchListener.SwipeListener callbacks;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;

    private int swipingSlop;


    private int downPosition;
    private View downView;

    private List<PendingDismissData> pendingDismisses = new ArrayList<PendingDismissData>();
    private int dismissAnimationRefCount = 0;

    private boolean touchDisabled;

    /**
     * The callback interface used by {@link SwipeTouchListener} to inform its client
     * about a successful dismissal of one or more list item positions.
     */
    public interface SwipeListener {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they she would like to dismiss one or more list item
         * positions.
         *
         * @param listView               The originating {@link ListView}.
         * @param reverseSortedPositions An array of positions to dismiss, sorted in descending
         *                               order for convenience.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view whose items should be dismissable.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     * dismiss one or more list items.
     * @param refreshList layout pro vypnuti refresshe
     */
    public SwipeTouchListener(ListView listView, SwipeListener callbacks, SwipeRefreshLayout refreshList) {

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.refreshListView = refreshList;
        slop = vc.getScaledTouchSlop();
        // A fling dismisses only at 16 times the platform minimum speed, so a platform minimum of
        // 50 px/s becomes 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().
                getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        motionEvent.getPointerId(motionEvent.getActionIndex());

        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        // DOWN, UP and CANCEL each cast the list's context to MainSpinnerActivity, so the list
        // must be hosted directly in that activity or a ClassCastException is thrown.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No velocity tracker is created here, so MOVE, UP and CANCEL of this gesture are
                // ignored as well.
                if (touchDisabled) {
                    return false;
                }
                // lock the drawer while a swipe may start
                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                // find the touched child view
                Rect rect = new Rect();
                View childView;

                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen origin give list-local
                // coordinates, which is the space the child hit rects are in.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];


                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                downView = null;
                for (int i = 0; i < childCount; i++) {

                    childView = listView.getChildAt(i);

                    childView.getHitRect(rect);
                    if (rect.contains(x, y)) {

                        downView = childView;
                        break;
                    }

                }

                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();


                    downPosition = listView.getPositionForView(downView);
                    // The velocity tracker doubles as the "swipe candidate" flag: MOVE, UP and
                    // CANCEL do nothing while it is null.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }

                }

                // DOWN is never consumed, so the ListView still sees it and can show the pressed
                // state or handle a click.
                return false;
            }//ACTION_DOWN



            case MotionEvent.ACTION_CANCEL: {
                // unlock the drawer again
                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }

                if (downView != null && swiping) {

                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }//ACTION_CANCEL





            case MotionEvent.ACTION_UP:

            {
                // unlock the drawer again
                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;

                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag dismisses past one sixth of the width (integer division, so 1080 px needs
                // more than 180 px). Otherwise a fling dismisses if its horizontal speed is within
                // the fling range, exceeds the vertical speed and goes in the drag direction. Both
                // paths need swiping to be set.
                if (Math.abs(deltaX) > viewWidth / 6 && swiping) {

                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                if (dismiss && downPosition != ListView.INVALID_POSITION) {

                    // dismiss
                    final View downView = this.downView; // downView gets null'd before animation ends
                    final int downPosition = this.downPosition;
                    // Counted before the slide starts and decremented when the collapse ends in
                    // animateDismiss. Dismisses that overlap are therefore reported together once
                    // the count returns to 0.
                    dismissAnimationRefCount++;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(downView, downPosition);
                                }
                            })
                    ;

                } else {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null)
                    ;
                }

                // A tap that moves less than 4 px on textForSwipe or undoArrow is forwarded as a
                // click.
                if (Math.abs(deltaX) < 4 && (view.getId() == R.id.textForSwipe || view.getId() == R.id.undoArrow)) {
                    view.performClick();
                } else {
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downY = 0;
                    downView = null;
                    downPosition = ListView.INVALID_POSITION;
                    swiping = false;
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || touchDisabled) {
                    break;
                }
                // Pull-to-refresh is turned off on every tracked move. It is turned on again only
                // at the end of onTouch, when the list is at its top.
                refreshListView.setEnabled(false);
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once horizontal travel reaches the slop and vertical travel is at
                // most half of it. With a slop of 8, dx 10 and dy 5 starts one, but dy 6 does not.
                if (Math.abs(deltaX) >= slop && Math.abs(deltaY) <= Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting this later makes the row start moving from 0 instead of jumping
                    // by the slop.
                    swipingSlop = deltaX > 0 ? slop : -slop;

                    // Stops parents from taking the gesture over as a vertical scroll.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The cancel keeps the pointer index bits, so the ListView drops its pressed
                    // highlight and does not fire an item click.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipingSlop);
                    // Alpha reaches 0 at half the width. With a 1000 px list, dx 250 gives 0.5,
                    // and anything beyond 500 stays at 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consumed while swiping, which also skips the refresh re-enable below.
                    return true;
                }
                break;
            }
        }

        // re-enable pull-to-refresh when the list is empty or scrolled to the top
        if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0) {
            refreshListView.setEnabled(true);
        }


        return false;
    }


    /**
     * Collapses the dismissed view and reports all pending dismisses once no animation is running.
     *
     * @param dismissView
     * @param dismissPosition
     */
    private void animateDismiss(final View dismissView, final int dismissPosition) {
        dismissView.getLayoutParams();

        final int originalHeight = dismissView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to finish reports the whole batch.
                --dismissAnimationRefCount;
                if (dismissAnimationRefCount == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(pendingDismisses);

                    // After the descending sort, index 0 holds the highest position.
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    ViewGroup.LayoutParams lp;
                    downPosition = ListView.INVALID_POSITION; // ensure we don't re-swipe

                    for (PendingDismissData pendingDismiss : pendingDismisses) {

                        pendingDismiss.view.setAlpha(1);
                        pendingDismiss.view.setTranslationX(0);

                        lp = pendingDismiss.view.getLayoutParams();
                        // Every pending view gets this view's original height back, and its alpha
                        // and offset are reset, because ListView may reuse these views for other
                        // rows after the removal.
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // Send a cancel event
                    long time = SystemClock.uptimeMillis();
                    // A synthetic cancel clears any touch state the ListView still holds from the
                    // swipe.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);

                    // Cleared after reporting, so the next batch starts empty.
                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

            }
        });

        // Added before start so the entry is present when the end listener runs.
        pendingDismisses.add(new PendingDismissData(dismissPosition, dismissView));
        animator.start();
    }

    /**
     * A dismissed row waiting to be reported with its batch.
     */
    class PendingDismissData implements Comparable<PendingDismissData> {
        public int position;
        public View view;

        public PendingDismissData(int position, View view) {
            this.position = position;
            this.view = view;
        }

        // Sort by descending position
        @Override
        public int compareTo(PendingDismissData other) {
            // Descending order. List positions are non-negative, so the subtraction cannot
            // overflow.
            return other.position - position;
        }
    }
}
