/*
 * Single-line label that fills its parent's height with 10dp side padding, and can show a
 * base64-encoded image left of its text, fitted to the height minus a 4dp inset top and bottom. It
 * also stores two integers that BannerScrollView reads to work out how long each item takes to
 * scroll past. Once a width has been measured it is kept, and later passes take only the height
 * from the spec.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerItemView extends TextView {

    /**
     * Only stored here; BannerScrollView.calcDuration divides the item's dp width by this and
     * multiplies by refreshInterval.
     */
    private int itemSpeed;
    private int refreshInterval;
    private int horizontalPadding;
    private int verticalInset;

    public BannerItemView(Context context) {
        super(context);
        initView();
    }

    public BannerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setIncludeFontPadding(false);
        initPadding();
        setSingleLine();
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initPadding(){
        // Computed once; loadImage subtracts verticalInset at both edges and uses
        // horizontalPadding as the gap between image and text.
        horizontalPadding = dpToPx(10);
        verticalInset = dpToPx(4);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
    }

    public void loadImage(String data, int maxHeight) {
        if (data == null) return;

        // Room left for the image after the inset on both edges; e.g. maxHeight 136 px with an 8
        // px inset leaves 120 px.
        int reqHeight = maxHeight - 2 * verticalInset;
        int imageWidth;

        byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, then the integer ratio sets the sample step: 480 /
        // 120 = 4 decodes at a quarter per side, and an image shorter than reqHeight gives 0,
        // which the decoder treats as 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);
        final int height = options.outHeight;
        options.inSampleSize = height / reqHeight;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);

        if (bitmap != null) {
            // Width follows the aspect ratio at the target height, e.g. a 400x200 bitmap at
            // reqHeight 120 gets 240 px; explicit bounds are needed because setCompoundDrawables
            // draws with the drawable's own bounds.
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            imageWidth = (int) (reqHeight * ratio);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setBounds(0, 0, imageWidth, reqHeight);
            this.setCompoundDrawables(drawable, null, null, null);
            this.setCompoundDrawablePadding(horizontalPadding);
        }
    }

    private int dpToPx(int dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the first measure the width stays fixed and the spec's size becomes the height.
        if (getMeasuredWidth() != 0) {
            int heightMeasureMode = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), heightMeasureMode);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getItemSpeed() {
        return itemSpeed;
    }

    public void setItemSpeed(int itemSpeed) {
        this.itemSpeed = itemSpeed;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
