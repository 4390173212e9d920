/*
 * Base presenter for a paged tutorial: subclasses fill a LocationPagerAdapter, and this class
 * wires it to a ViewPager, a dots indicator and back and next buttons. Each page change calls
 * setCurrentPage, which activates only the tutorial presenter on the visible page and updates the
 * buttons. Pressing next on the last page leaves through the injected Navigator instead of paging.
 */
package calc.presenter;

import android.os.Bundle;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import calc.widget.DotsViewPagerIndicator;

import com.mimevel.calcudoku.R;

import inject.Inject;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.mvp.ViewBinder;

import app.navigation.Navigator;

import ui.pager.LocationPagerAdapter;

public abstract class UsagePresenter extends MvpPresenter {
    private static final Logger LOG = LoggerFactory.getLogger("UsagePresenter");

    @Inject
    private Navigator finishListener;
    private LocationPagerAdapter adapter;
    private Button backButton;
    private Button nextButton;

    /**
     * Page location used by the numbered page screens; each one supplies a factory for its
     * presenter and shares the usage page layout.
     */
    protected static class UsagePageScreen extends Location {
        protected UsagePageScreen(Supplier<MvpPresenter> presenterFactory) {
            super(builder(presenterFactory).layout(R.layout.usage_page));
        }
    }

    abstract void setupAdapter(LocationPagerAdapter adapter);

    private static void showPreviousPage(ViewPager pager) {
        int item = pager.getCurrentItem();
        // Stays on page 0 when the pager is already at the first page.
        if (item > 0) {
            pager.setCurrentItem(item - 1);
        }
    }

    private void showNextPage(ViewPager pager) {
        int item = pager.getCurrentItem();
        // With 9 locations, pages 0 to 7 advance; on page 8 the tutorial closes through goBack.
        if (item < adapter.getLocationCount() - 1) {
            pager.setCurrentItem(item + 1);
        } else {
            finishListener.goBack();
        }
    }

    private void setCurrentPage(int page) {
        LOG.debug("setCurrentPage(page={})", page);

        int pageCount = adapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            MvpPresenter presenter = adapter.getPresenter(i);
            // Only tutorial pages have an active state; the page whose index equals page is
            // activated and every other one is deactivated.
            if (presenter instanceof PuzzleTutorialPresenter) {
                ((PuzzleTutorialPresenter) presenter).setActive(page == i);
            }
        }

        backButton.setEnabled(page > 0);
        // The last page shows the close label, matching showNextPage, which leaves from there.
        if (page < pageCount - 1) {
            nextButton.setText(R.string.button_next);
        } else {
            nextButton.setText(R.string.button_close);
        }
    }

    @Override
    protected void onBindView(ViewBinder binder, Bundle savedInstanceState) {
        adapter = new LocationPagerAdapter(getContext(), this);

        ViewPager pager = binder.findView(R.id.view_pager);
        pager.setAdapter(adapter);

        DotsViewPagerIndicator dotsIndicator = binder.findView(R.id.page_indicator);
        dotsIndicator.setViewPager(pager);

        // Pages are added only on first creation, not when restoring from saved state.
        if (savedInstanceState == null) {
            setupAdapter(adapter);
        }

        backButton = binder.setRunnable(R.id.button_back, () -> showPreviousPage(pager));
        nextButton = binder.setRunnable(R.id.button_next, () -> showNextPage(pager));

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // ViewPager does not report the page shown at start through onPageSelected, so the
            // first settled scroll callback, with offset 0, selects it once.
            private boolean initialized = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!initialized && positionOffset == 0.0f) {
                    onPageSelected(position);

                    initialized = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                UsagePresenter.this.setCurrentPage(position);
            }
        });
    }
}
