/*
 * Builds a horizontal strip of BannerItemView labels from the schedule items held in the
 * application's BannerData, and scrolls it rightward one item at a time with an ObjectAnimator on
 * x. Real items come first, followed by copies that wrap through the list until they exceed the
 * longer screen side. The strip starts at x = -contentWidth so the copies fill the screen; moving
 * right by contentWidth brings the real items into the same picture, where it jumps back. Each
 * step covers one child's width, from the last real item down to the first, and saveState writes
 * x, index and end point back to BannerData so updateBanner can resume there.
 */
package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.model.ScheduleItem;
import com.velvoza.mobile.R;

import java.util.List;

public class BannerScrollView extends LinearLayout {
    private static final String TAG = "BannerScrollView";
    /**
     * Child whose width the current step covers; counts down from the last real item to 0.
     */
    private int currentIndex = 0;
    /**
     * Number of filler copies after the real items; the last real child sits at getChildCount() -
     * extraItemCount - 1.
     */
    private int extraItemCount;
    private int contentWidth;
    /**
     * Target x of the running step.
     */
    private float itemEndPoint;
    private long duration;
    /**
     * Time to scroll each child's full width, indexed like the children.
     */
    private long[] itemDurations;
    private ObjectAnimator animator;
    /**
     * Set by onAnimationCancel so the onAnimationEnd that follows does not start the next step;
     * that handler then clears it.
     */
    private boolean cancelled = false;
    private Paint paint = new Paint();

    public BannerScrollView(Context context) {
        super(context);
        initView();
    }

    public BannerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setId(R.id.bannerScroll);
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        paint.setStrokeWidth(dpToPx(3));
        paint.setAntiAlias(true);
        paint.setDither(false);
    }

    private void setItemEndPoint(float itemEndPoint) {
        // A value of 1 or more means no saved target, so the end becomes the current x plus the
        // current item's width, e.g. x = -900 and width 300 give -600. Targets computed this way
        // stay at or below 0, so smaller values are taken as saved and used as given.
        this.itemEndPoint = itemEndPoint >= 1 ? getX() + getChildAt(currentIndex).getMeasuredWidth() : itemEndPoint;
        updateDuration();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void startScrollAnimation() {
        // Moves x from where it is now to itemEndPoint at constant speed over the time set by
        // updateDuration.
        animator = ObjectAnimator.ofFloat(this, "x", itemEndPoint);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ObjectAnimator.cancel() calls onAnimationCancel and then onAnimationEnd, so a
                // cancelled step ends here without scheduling another.
                if (!cancelled) {
                    // Steps to the item on the left; below 0 the strip jumps back to -contentWidth
                    // and the last real item, which looks the same because the copies repeat the
                    // first items.
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = getChildCount() - extraItemCount - 1;
                        setX(-contentWidth);
                    }
                    setItemEndPoint(1);
                    animator.setDuration(duration);
                    startScrollAnimation();
                } else {
                    cancelled = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    private void updateDuration() {
        // Scales the item's full time by the part of its width still left, e.g. 150 px left of 300
        // with 600 ms gives 300, so a step resumed halfway takes half as long.
        float ratio = Math.abs(getX() - itemEndPoint) / getChildAt(currentIndex).getMeasuredWidth();
        duration = (long) (itemDurations[currentIndex] * ratio);
    }

    private void populate(List<ScheduleItem> items) {

        // Rebuilds from scratch; both counters are reset because they are summed again below.
        removeAllViews();

        extraItemCount = 0;
        contentWidth = 0;

        for (int i = 0; i < items.size(); i++) {
            TextView view = createItemView(items.get(i));
            if (view != null) {
                // Zero specs are UNSPECIFIED, giving each label its natural width for the running
                // total.
                view.measure(0, 0);
                contentWidth += view.getMeasuredWidth();
                this.addView(view);
            }
        }

        int extraWidth = addFillerItems(items);
        // Real items start off to the left, with the fillers covering the screen.
        setX(-contentWidth);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Height matches the 68dp passed to loadImage; width covers real items plus fillers.
        layoutParams.height = dpToPx(68);
        layoutParams.width = contentWidth + extraWidth;
        setLayoutParams(layoutParams);

        // One entry per child, fillers included, from the child's measured width and its two
        // stored values.
        itemDurations = new long[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            BannerItemView child = (BannerItemView) getChildAt(i);
            itemDurations[i] = calcDuration(child.getMeasuredWidth(), child.getItemSpeed(), child.getRefreshInterval());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            BannerItemView itemView = (BannerItemView) getChildAt(i);
            // Children get their colour through setBackgroundColor, so the cast to ColorDrawable
            // holds; each line sits at an item's left edge in its colour, 3dp wide from initPaint,
            // and is drawn before super.draw paints the children.
            paint.setColor(((ColorDrawable) itemView.getBackground()).getColor());
            canvas.drawLine(itemView.getX(), itemView.getY(), itemView.getX(), itemView.getHeight(), paint);
        }
        super.draw(canvas);
    }

    private int addFillerItems(List<ScheduleItem> items) {
        int extraWidth = 0;
        int maxWidth = getDisplayBiggerWidthSize();

        // Repeats the items, wrapping around the list, until the fillers exceed the longer screen
        // side, so the gap stays covered in either orientation. Entries with empty names are
        // skipped here as well.
        for (int i = 0; extraWidth <= maxWidth && getChildCount() > 0; i++) {
            // The loop ends at once when no real child was made; otherwise at least one name is
            // non-empty, so extraWidth keeps growing.
            if (i >= items.size())
                i = 0;
            TextView view = createItemView(items.get(i));
            if (view == null)
                continue;
            view.measure(0, 0);
            extraWidth += view.getMeasuredWidth();
            this.addView(view);
            extraItemCount++;
        }
        return extraWidth;
    }

    private TextView createItemView(ScheduleItem item) {
        String text = item.getName();

        // An empty or null name yields no view; both callers skip null.
        if(TextUtils.isEmpty(text))
            return null;

        // Speed and interval come from the item's width and height getters and the text size in dp
        // from its duration getter; the image is fitted to the 68dp strip height.
        TextView view = new BannerItemView(getContext());
        ((BannerItemView) view).setItemSpeed(item.getWidth());
        ((BannerItemView) view).setRefreshInterval(item.getHeight());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.getDuration());
        view.setTextColor(item.getTextColor());
        view.setBackgroundColor(item.getBackgroundColor());
        ((BannerItemView) view).loadImage(item.getUrl(), dpToPx(68));
        return view;
    }

    private int dpToPx(int dp) {
        // Truncates, so 3dp at density 2.625 gives 7 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private int pxToDp(int px) {
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        return (int) (px / density);
    }

    /**
     * Width in dp divided by speed, times interval; e.g. 300 px at density 2 is 150 dp, and speed
     * 50 with interval 100 gives 300.
     */
    private long calcDuration(int pxWidth, int speed, int interval) {
        double distance = pxToDp(pxWidth);
        return (long) (distance / speed * interval);
    }

    private int getDisplayBiggerWidthSize() {
        WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Longer side of the default display in pixels, whatever the orientation.
        return Math.max(size.x, size.y);
    }

    public void updateBanner(boolean animated) {
        BannerData appSettings = getBannerData();

        if (appSettings != null) {
            List<ScheduleItem> items = appSettings.getItems();
            if (items != null && !items.isEmpty()) {
                // Stops the running step; the cancel callbacks keep it from restarting.
                if (animator != null && animator.isStarted())
                    animator.cancel();

                populate(items);
                // Entries without text make no child; with none left there is nothing to scroll.
                if (getChildCount() == 0)
                    return;
                // Position and end point of 1 or more and index -1 mean nothing was saved, so
                // scrolling starts at -contentWidth from the last real item; otherwise the saved
                // values resume the interrupted step.
                setX(appSettings.getPosition() >= 1 ? -contentWidth : appSettings.getPosition());
                currentIndex = appSettings.getIndex() == -1 ? getChildCount() - extraItemCount - 1 : appSettings.getIndex();
                setItemEndPoint(appSettings.getEndPoint());

                if(animated){
                    fadeIn();
                } else {
                    showImmediately();
                }

                // Gives the page content a bottom margin equal to the 68dp strip height; fadeOut
                // sets it back to 0.
                applyBottomMargin(dpToPx(68));
            } else {
                Logger.logDebug(TAG, "No banner items");
            }
        }
    }

    public void saveState() {
        BannerData appSettings = getBannerData();
        if (appSettings != null) {
            // Read by the next updateBanner; cancelling afterwards stops scrolling without moving
            // x.
            appSettings.setPosition(getX());
            appSettings.setIndex(currentIndex);
            appSettings.setEndPoint(itemEndPoint);
        }
        cancelAnimator();
    }

    public void fadeOut() {
        // Only when visible: slides down by its own height over 300 ms, stops scrolling as it
        // starts, and on end hides the strip and clears the content margin.
        if (getVisibility() == VISIBLE)
            animateTranslation(0, 1, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cancelAnimator();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                    applyBottomMargin(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
    }

    public void fadeIn() {
        // Scrolling starts at once while the strip slides up from one height below into place.
        setVisibility(VISIBLE);
        startScrollAnimation();
        animateTranslation(1, 0, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showImmediately(){
        setVisibility(VISIBLE);
        startScrollAnimation();
    }

    private void animateTranslation(int from, int to, Animation.AnimationListener listener) {
        // Only Y moves, as a multiple of the view's own height: 1 is one full height down, 0 its
        // laid-out place.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
        anim.setDuration(300);
        anim.getFillAfter();
        anim.setAnimationListener(listener);
        startAnimation(anim);
    }

    private void applyBottomMargin(int margin){
        // The context must be an Activity; returns quietly while the decor view or content frame
        // does not exist yet.
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        View decorView = window.peekDecorView();

        if(decorView == null)
            return;

        ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);

        if(contentView == null)
            return;

        // Only the first content child that is not a banner strip gets the margin; its layout
        // params must be MarginLayoutParams.
        for(int i = 0; i < contentView.getChildCount(); i++){
            View view = contentView.getChildAt(i);
            if(view != null && !(view instanceof BannerScrollView)){
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginLayoutParams.bottomMargin = margin;
                view.setLayoutParams(marginLayoutParams);
                break;
            }
        }
    }

    private BannerData getBannerData() {
        // Only an Activity context reaches the application object; otherwise there is no data and
        // updateBanner and saveState do nothing.
        if (getContext() instanceof Activity) {
            MainApplication application = (MainApplication) ((Activity) getContext()).getApplication();
            return application.getBannerSettings();
        }
        return null;
    }

    /**
     * Shared scroll state: the items plus where scrolling stopped.
     */
    public static class BannerData {

        private List<ScheduleItem> items;
        /**
         * updateBanner reads position and endPoint of 1 and index -1 as no saved state.
         */
        private float position = 1;
        private int index = -1;
        private float endPoint = 1;

        public BannerData(List<ScheduleItem> items, float position, int index, float endPoint) {
            this.items = items;
            this.position = position;
            this.index = index;
            this.endPoint = endPoint;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public float getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(float endPoint) {
            this.endPoint = endPoint;
        }

        public List<ScheduleItem> getItems() {
            return items;
        }

        public float getPosition() {
            return position;
        }

        public void setItems(List<ScheduleItem> items) {
            this.items = items;
        }

        public void setPosition(float position) {
            this.position = position;
        }
    }
}
