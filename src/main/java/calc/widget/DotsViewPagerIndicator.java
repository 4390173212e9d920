/*
 * Draws a centered row of dots, one per page of a ViewPager's adapter, with the current page's dot
 * in the selected state. setViewPager stores the adapter, subscribes to page changes and records
 * the current page, and each selection change redraws. One drawable is reused for every dot by
 * switching its state and bounds; onDraw reads the adapter, so setViewPager has to run before the
 * first draw.
 */
package calc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

import java.util.Objects;

public class DotsViewPagerIndicator extends View {

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] SELECTED_STATE_SET = {android.R.attr.state_selected};

    private final int dotSize;
    private final Drawable dotDrawable;

    private PagerAdapter adapter;

    /**
     * Stays -1 until a pager is attached, which leaves every dot unselected.
     */
    private int selectedPage = -1;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelectedPage(position);
        }
    };

    public DotsViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotsViewPagerIndicator, defStyle, 0);
        int dotDrawableResId = a.getResourceId(R.styleable.DotsViewPagerIndicator_dotDrawable, R.drawable.dot_indicator);
        dotSize = a.getDimensionPixelSize(R.styleable.DotsViewPagerIndicator_dotSize, DisplayUtils.dpToPxRounded(context, 20.0f));
        a.recycle();

        dotDrawable = AppCompatResources.getDrawable(getContext(), dotDrawableResId);
        // mutate keeps the state changes made while drawing from reaching other users of the same
        // drawable resource.
        Objects.requireNonNull(dotDrawable).mutate();
    }

    /**
     * Redraws only when the page actually changes.
     */
    private void setSelectedPage(int position) {
        if (selectedPage == position)
            return;

        selectedPage = position;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            throw new IllegalArgumentException();

        this.adapter = adapter;
        viewPager.addOnPageChangeListener(pageChangeListener);
        setSelectedPage(viewPager.getCurrentItem());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemCount = adapter.getCount();
        if (itemCount == 0)
            return;

        // Dots sit edge to edge and are centered both ways; width 200 with 3 dots of 40 gives
        // startX 40 and dots at 40, 80 and 120, and a row wider than the view spills equally past
        // both sides.
        int requiredWidth = itemCount * dotSize;
        int maxWidth = getWidth();
        int maxHeight = getHeight();
        int startX = (maxWidth - requiredWidth) / 2;
        int topY = (maxHeight - dotSize) / 2;
        for (int i = 0; i < itemCount; i++) {
            boolean selected = i == selectedPage;

            dotDrawable.setState(selected ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            dotDrawable.setBounds(startX, topY, startX + dotSize, topY + dotSize);
            dotDrawable.draw(canvas);

            startX += dotSize;
        }
    }
}
