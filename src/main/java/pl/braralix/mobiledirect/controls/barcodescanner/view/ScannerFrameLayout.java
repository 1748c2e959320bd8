/*
 * Lays out its children in a frame whose height is derived from its measured width, so the area
 * inside the padding is always square.
 */
package pl.braralix.mobiledirect.controls.barcodescanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout with a square perspective.
 */
public class ScannerFrameLayout extends FrameLayout {

    public ScannerFrameLayout(Context context) {
        this(context, null);
    }

    public ScannerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Width 300 with left/right padding 10 and top/bottom padding 5 gives height 5 + 300 + 5 -
        // 20 = 290, leaving a 280 by 280 content area.
        int height = getPaddingTop() + width + getPaddingBottom() - (getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(width, height);
    }
}
