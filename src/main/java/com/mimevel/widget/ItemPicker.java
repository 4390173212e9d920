/*
 * Implements a horizontal picker that shows one item of a list at a time between a previous and a
 * next button. Two reusable item holders sit in a content frame. A selection change swaps and
 * rebinds them, then one ValueAnimator drives a slide, a cross-fade or an instant jump.
 * TouchHandler turns drags on the frame into offsets and settles on the nearest item when the
 * gesture ends, while a tap opens a single-choice dialog of the items. Callers must set the
 * adapter and an item list before setSelection, which measures the label size lazily from all
 * items.
 */
package com.mimevel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.mimevel.calcudoku.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A view that allows to choose between a list of items.
 */
@SuppressLint("ClickableViewAccessibility")
public final class ItemPicker<I> extends ViewGroup {

    /**
     * AccelerateInterpolator with factor f returns t raised to 2f, so this gives t cubed; halfway
     * through a fade each view's alpha is 0.5^3 = 0.125, so both views are dim at the crossover.
     */
    private static final Interpolator FADE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    /**
     * Gives t to the sixth power for slide alpha: at half a slide each view's alpha is about
     * 0.016, so the views are nearly invisible mid-slide and reach full alpha only near the ends.
     */
    private static final Interpolator SLIDE_INTERPOLATOR = new AccelerateInterpolator(3.0f);

    /**
     * Used when an item layout has no fixed positive size, and for the edit-mode placeholder, so
     * items report their natural size.
     */
    private static final int UNSPECIFIED_SPEC =
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /**
     * Only supplies a 0..1 fraction. onAnimatorUpdate maps it to a slide offset or a fade alpha
     * according to transition, and each start sets its own duration.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

    private final AnimatorListenerAdapter animatorListener =
            new AnimatorListenerAdapter() {
                // ValueAnimator also calls onAnimationEnd after a cancel, so clearing transition
                // here makes the end handler skip hiding views that a new transition or drag is
                // now using.
                @Override
                public void onAnimationCancel(Animator animation) {
                    transition = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // On a natural end, hides each holder that does not show the selection; with a
                    // null selection both are hidden.
                    if (transition != null) {
                        if (selection == null || !Objects.equals(selection, currentView.tag)) {
                            currentView.view.setVisibility(View.INVISIBLE);
                        }

                        if (selection == null || !Objects.equals(selection, nextView.tag)) {
                            nextView.view.setVisibility(View.INVISIBLE);
                        }

                        transition = null;
                    }
                }
            };

    /**
     * Its overridden canScrollHorizontally always reports true, which scrolling parents that
     * consult it take as a sign to leave horizontal drags to this frame.
     */
    private final FrameLayout contentFrame;
    private final View prevButton;
    private final View nextButton;

    /**
     * Multiplied by the frame width in onLayout to get slideDistance; with the default 1.1 a 100
     * px label slides 110 px, leaving a gap between neighbours.
     */
    private final float slideFactor;
    /**
     * Zero means items inflate with the parent's context; otherwise createInflater wraps that
     * context in this theme.
     */
    private final int itemTheme;
    private final int selectedItemTheme;
    /**
     * Lower bound for the measured width in onMeasure, before the parent's spec is applied.
     */
    private final int minWidth;

    /**
     * Non-null while an animation runs, and tells onAnimatorUpdate which effect to apply; JUMP
     * never starts the animator.
     */
    private Transition transition;
    /**
     * currentView and nextView are created together on the first setSelection and swap roles in
     * swapViews; nextView always sits one slideDistance to the right during slides.
     */
    private ItemHolder currentView;
    private ItemHolder nextView;
    private ItemViewAdapter<I, ?> adapter;
    private IndexedItems<I> itemList;
    private I selection;
    /**
     * Maps the animator fraction to a translation offset for slides; rebuilt by each animateSlide
     * call.
     */
    private EasedCurve slideAnimation;
    private OnItemSelectedListener<I> listener;
    /**
     * Pixels between the positions of two neighbouring items; recomputed on every layout, so it is
     * 0 until the first layout.
     */
    private float slideDistance;
    /**
     * labelWidth and labelHeight size the content frame; they hold the largest measured item or
     * the layout's fixed item size.
     */
    private int labelWidth;
    private int labelHeight;
    /**
     * Reused by onLayout for each child rectangle, so layout allocates no new Rect.
     */
    private final Rect tempRect = new Rect();
    /**
     * Set when the item list changes and consumed by the next setSelection, which remeasures all
     * items.
     */
    private boolean needsMeasure = true;

    /**
     * Blocks a second popup while one is open; reset by the dialog's dismiss listener.
     */
    private boolean dialogShowing = false;

    /**
     * Stays false until the first selection change is shown; that change jumps, later ones fade,
     * and measureItems uses it to pick a holder it may rebind.
     */
    private boolean hasShownSelection;

    /**
     * Creates a new instance of {@link ItemPicker}.
     *
     * @param context the containing context for the view
     * @param attrs attribute set used to configure this view
     */
    public ItemPicker(Context context, AttributeSet attrs) {
        // Uses the theme attribute as the default style, so a theme can configure every picker.
        this(context, attrs, R.attr.menuStyle_itemPicker);
    }

    /**
     * Creates a new instance of {@link ItemPicker}.
     *
     * @param context the containing context for the view
     * @param attrs attribute set used to configure this view
     * @param defStyleAttr a reference to the default style resource
     */
    public ItemPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A null interpolator makes ValueAnimator linear, so the eased shape comes only from
        // EasedCurve and the alpha interpolators.
        animator.setInterpolator(null);
        animator.addUpdateListener(valueAnimator -> onAnimatorUpdate(valueAnimator));
        animator.addListener(animatorListener);

        TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.ItemPicker, defStyleAttr, 0);

        slideFactor = ta.getFloat(R.styleable.ItemPicker_slideAmount, 1.1f);

        int layoutRes =
                ta.getResourceId(
                        R.styleable.ItemPicker_layout,
                        R.layout.mimevel__menu_item_picker_content);

        itemTheme = ta.getResourceId(R.styleable.ItemPicker_itemTheme, 0);
        selectedItemTheme = ta.getResourceId(R.styleable.ItemPicker_selectedItemTheme, 0);

        minWidth = ta.getDimensionPixelSize(R.styleable.ItemPicker_android_minWidth, 0);

        ta.recycle();

        setClipChildren(false);

        // The inflated layout serves only as a template: its two buttons and its padding are taken
        // over, and the rest is discarded.
        ViewGroup content =
                (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, this, false);

        contentFrame =
                new FrameLayout(context) {
                    @Override
                    public boolean canScrollHorizontally(int direction) {
                        return true;
                    }
                };
        contentFrame.setOnTouchListener(new TouchHandler());
        contentFrame.setOnClickListener(view -> onContentClicked(view));

        // Both buttons stay disabled until updateButtons finds a selection with a neighbour in
        // that direction.
        prevButton = content.findViewById(R.id.mimevel__first);
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(view -> onPreviousClicked(view));

        nextButton = content.findViewById(R.id.mimevel__second);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(view -> onNextClicked(view));

        // Detaches the buttons from the template; addView below would throw if they still had a
        // parent.
        content.removeAllViews();

        // The content frame goes in first, so the buttons are drawn above any item that slides
        // under them.
        addView(contentFrame);
        addView(prevButton);
        addView(nextButton);

        setPadding(
                content.getPaddingLeft(),
                content.getPaddingTop(),
                content.getPaddingRight(),
                content.getPaddingBottom());

        // The layout editor has no adapter or items, so a placeholder text supplies the label
        // size.
        if (isInEditMode()) initPreview(context);
    }

    /**
     * Returns the current item list.
     *
     * @return the current item list or <code>null</code>
     */
    public IndexedItems<I> getItemList() {
        return itemList;
    }

    /**
     * Returns the item that is currently selected.
     *
     * @return the selected item or <code>null</code>
     */
    public I getSelection() {
        return selection;
    }

    /**
     * Centres both buttons vertically, with prev at the left padding edge and next at the right
     * one, then centres the content frame, sized labelWidth by labelHeight, in the gap between
     * them. Example: width 300, no padding or margins, buttons 40 wide, label 100: prevRight 40,
     * nextLeft 260, frame left 40 + (220 - 100) / 2 = 100.
     */
    @Override
    protected void onLayout(boolean force, int left, int top, int right, int bottom) {
        int prevRight;
        int nextLeft;
        final int width = right - left;
        final int height = bottom - top;

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int contentHeight = height - paddingTop - paddingBottom;
        final int contentWidth = width - paddingLeft - paddingRight;

        ViewGroup.MarginLayoutParams layoutParamsA =
                (ViewGroup.MarginLayoutParams) prevButton.getLayoutParams();
        tempRect.set(0, 0, prevButton.getMeasuredWidth(), prevButton.getMeasuredHeight());
        tempRect.offset(
                paddingLeft + layoutParamsA.leftMargin,
                paddingTop + (contentHeight - tempRect.height()) / 2);
        layoutViewInRect(prevButton, tempRect);
        prevRight = tempRect.right + layoutParamsA.rightMargin;

        ViewGroup.MarginLayoutParams layoutParamsB =
                (ViewGroup.MarginLayoutParams) nextButton.getLayoutParams();
        tempRect.set(0, 0, nextButton.getMeasuredWidth(), nextButton.getMeasuredHeight());
        tempRect.offset(
                paddingLeft + contentWidth - tempRect.width() - layoutParamsB.rightMargin,
                paddingTop + (contentHeight - tempRect.height()) / 2);
        layoutViewInRect(nextButton, tempRect);
        nextLeft = tempRect.left - layoutParamsB.leftMargin;

        tempRect.set(0, 0, labelWidth, labelHeight);
        tempRect.offset(
                prevRight + (nextLeft - prevRight - tempRect.width()) / 2,
                paddingTop + (contentHeight - tempRect.height()) / 2);
        layoutViewInRect(contentFrame, tempRect);

        // Depends on the frame just laid out; a 100 px frame with factor 1.1 gives 110.
        slideDistance = slideFactor * contentFrame.getWidth();
    }

    /**
     * Width is padding plus both buttons with margins plus labelWidth, at least minWidth. Height
     * is the tallest of the buttons and the label, plus padding. resolveSize then applies the
     * parent's spec. The frame's own measured size is not used, since labelWidth decides it.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);

        int prevWidth = getMarginWidth(prevButton);
        int nextWidth = getMarginWidth(nextButton);
        int width =
                Math.max(
                        getPaddingLeft() + prevWidth + labelWidth + nextWidth + getPaddingRight(),
                        minWidth);

        int prevHeight = getMarginHeight(prevButton);
        int nextHeight = getMarginHeight(nextButton);
        int height =
                getPaddingTop()
                        + Math.max(Math.max(prevHeight, nextHeight), labelHeight)
                        + getPaddingBottom();

        setMeasuredDimension(
                ViewGroup.resolveSize(width, widthSpec), ViewGroup.resolveSize(height, heightSpec));
    }

    /**
     * Set an item view-adapter to allow displaying items of type <code>I</code>.
     *
     * @param itemAdapter the adapter
     */
    public void setAdapter(ItemViewAdapter<I, ? extends ItemHolder> itemAdapter) {
        // The adapter can be set only once, because the holders it creates are kept and reused.
        if (itemAdapter == null) throw new IllegalArgumentException();
        if (adapter != null) throw new IllegalStateException();
        this.adapter = itemAdapter;
    }

    /**
     * Sets the item list to use in this item picker.
     *
     * @param items the items to use
     */
    @SafeVarargs
    public final void setItems(I... items) {
        setItems(Arrays.asList(items));
    }

    /**
     * Sets the listener to be called when an item is selected.
     *
     * @param listener the listener
     */
    public void setOnItemSelectedListener(OnItemSelectedListener<I> listener) {
        this.listener = listener;
    }

    /**
     * Selects the given item of the item list. <code>null</code> is accepted for clearing the
     * selection.
     *
     * @param item the item to select or <code>null</code> if the selection should be cleared
     * @throws IllegalArgumentException if <code>item</code> is not part of the item list
     */
    public void setSelection(I item) {
        // Both the adapter and the list are needed to inflate and bind holders; an item the list
        // cannot index is rejected.
        if (adapter == null || itemList == null) throw new IllegalStateException();
        if (item != null && itemList.indexOf(item) == null) throw new IllegalArgumentException();

        // Holders are created here, not in the constructor, because inflating them needs the
        // adapter.
        if (currentView == null) {
            currentView = createCenterView();
            nextView = createCenterView();
        }

        // Measuring comes before the same-item early return, so a new list still resizes the label
        // even when the selection does not change.
        if (needsMeasure) {
            measureItems();
            needsMeasure = false;
        }

        // Reselecting the current item neither notifies the listener nor animates.
        if (Objects.equals(this.selection, item)) {
            return;
        }

        // The first shown selection appears at once with no animation; later programmatic changes
        // cross-fade.
        setSelectionWithTransition(item, hasShownSelection ? Transition.FADE : Transition.JUMP);
        hasShownSelection = true;
    }

    /**
     * Sets the list of items to use for this item picker.
     *
     * @param items the item list
     * @see #setItems(IndexedItems)
     */
    @SuppressLint("NewApi")
    public void setItems(Collection<I> items) {
        List<I> listCopy = UnmodifiableLists.unmodifiableCopy(items);
        // Is -1 for an empty collection, so getItem returns null for every index.
        int lastIndex = listCopy.size() - 1;

        setItems(
                new IndexedItems<>() {
                    @Override
                    public List<I> getAll() {
                        return listCopy;
                    }

                    // Returns the whole list for any index, so the popup always lists every item
                    // and firstIndex is 0.
                    @Override
                    public List<I> getItemsAt(long index) {
                        return listCopy;
                    }

                    @Override
                    public I getItem(long index) {
                        // Out-of-range indices give null rather than throwing; selectAt and
                        // settleTo rely on this when stepping past an end.
                        if (index < 0 || index > lastIndex) {
                            return null;
                        }
                        return listCopy.get((int) index);
                    }

                    @Override
                    public Long indexOf(I item) {
                        int index = listCopy.indexOf(item);
                        // A null result marks an absent item; setSelection and setItems use it to
                        // reject or drop a selection.
                        return index == -1 ? null : Long.valueOf(index);
                    }

                    @Override
                    public boolean hasItem(long index) {
                        // The picker calls hasItem before stepping back to index - 1, in
                        // selectPrevious, updateButtons and the drag code.
                        return NeighborChecks.hasPrevious(this, index);
                    }

                    @Override
                    public boolean isValid(long index) {
                        // The picker calls isValid before stepping forward to index + 1.
                        return NeighborChecks.hasNext(this, index);
                    }
                });
    }

    /**
     * Sets the item list to use in this item picker.
     *
     * @param items the items to use
     */
    public void setItems(IndexedItems<I> items) {
        // The list is replaced before the check below, so the check runs against the new items.
        this.itemList = Objects.requireNonNull(items);
        I curSelection = selection;
        // A selection missing from the new list is cleared through setSelection, which notifies
        // the listener and animates to the empty state.
        if (curSelection != null && items.indexOf(curSelection) == null) {
            setSelection(null);
        }

        // Set after any clearing above, so the next setSelection remeasures for the new items even
        // though setSelection(null) already consumed the flag.
        needsMeasure = true;

        // Enables the buttons according to the current selection's neighbours in the new list.
        updateButtons();
    }

    private int getMarginHeight(View view) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
    }

    /**
     * The selected flag picks the popup theme; any theme is layered on the parent's context, so
     * other attributes still resolve.
     */
    private LayoutInflater createInflater(ViewGroup parent, boolean selected) {
        Context containingContext = parent.getContext();
        int itemTheme = selected ? selectedItemTheme : this.itemTheme;
        Context context =
                itemTheme != 0 ? new ContextThemeWrapper(containingContext, itemTheme) : containingContext;
        return LayoutInflater.from(context);
    }

    private int getMarginWidth(View view) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
    }

    /**
     * Inflating with the frame as parent yields FrameLayout params, which makes the cast safe;
     * centre gravity keeps narrower items in the middle of the label.
     */
    private ItemHolder createCenterView() {
        ItemHolder itemView = createItemView(contentFrame, false);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) itemView.view.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        return itemView;
    }

    /**
     * The view is inflated against the parent for its layout params but left unattached; the
     * adapter wraps it in its own holder type.
     */
    private ItemHolder createItemView(ViewGroup parent, boolean selected) {
        LayoutInflater inflater = createInflater(parent, selected);
        int layoutRes = selected ? adapter.selectedLayoutRes : adapter.layoutRes;
        View view = inflater.inflate(layoutRes, parent, false);
        return adapter.createView(view, selected);
    }

    @SuppressLint("SetTextI18n")
    private void initPreview(Context context) {
        TextView dummyView = new TextView(context);
        dummyView.setText("[Items]");
        dummyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        contentFrame.addView(dummyView);
        dummyView.measure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
        labelWidth = dummyView.getMeasuredWidth();
        labelHeight = dummyView.getMeasuredHeight();
        needsMeasure = false;
    }

    /**
     * swapViews keeps a holder that already shows the item, or promotes the other one; the item is
     * then shown at rest, fully opaque, with no animation.
     */
    private void jumpToItem(I item) {
        swapViews(item, null);
        bindItem(currentView, item);
        currentView.view.setTranslationX(0);
        currentView.view.setAlpha(1);
        nextView.view.setVisibility(View.INVISIBLE);
        transition = null;
    }

    private void onContentClicked(View view) {
        showItemPopup();
    }

    private void onPreviousClicked(View view) {
        selectPrevious();
    }

    private void onNextClicked(View view) {
        selectNext();
    }

    /**
     * which is the position in the dialog, so adding firstIndex gives the list index; with
     * firstIndex 3 and which 2, index 5 is selected.
     */
    private void onPopupItemChosen(long firstIndex, DialogInterface dialog, int which) {
        selectAt(firstIndex + which, Transition.JUMP);
        dialog.dismiss();
    }

    private void onPopupDismissed(DialogInterface ignored) {
        dialogShowing = false;
    }

    private void layoutViewInRect(View view, Rect rect) {
        // Children are re-measured exactly to their final rectangle, so the content frame fills
        // labelWidth by labelHeight whatever onMeasure gave it.
        view.measure(
                MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private int toMeasureSpec(int size) {
        // A positive layout size is enforced exactly; 0, MATCH_PARENT (-1) and WRAP_CONTENT (-2)
        // let the item choose its own size.
        return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : UNSPECIFIED_SPEC;
    }

    private void measureItems() {
        // Once a selection is shown, currentView displays it, so a fresh holder is bound instead;
        // before that currentView is still free to use.
        ItemHolder itemHolder = hasShownSelection ? createCenterView() : currentView;
        View itemView = itemHolder.view;

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        int specWidth = layoutParams.width;
        int specHeight = layoutParams.height;

        // A layout with a fixed positive width and height gives the label size directly, with no
        // need to bind each item.
        if (specWidth > 0 && specHeight > 0) {
            setContentSize(specWidth, specHeight);
            return;
        }

        int specWidthMeasure = toMeasureSpec(specWidth);
        int specHeightMeasure = toMeasureSpec(specHeight);

        int maxWidth = 0;
        int maxHeight = 0;

        // Binds and measures every item and keeps the largest width and height, so no item is
        // clipped; an empty list gives 0 by 0.
        for (I item : itemList.getAll()) {
            bindItem(itemHolder, item);
            itemView.measure(specWidthMeasure, specHeightMeasure);

            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, itemView.getMeasuredHeight());
        }

        setContentSize(maxWidth, maxHeight);
    }

    private void animateFromTo(
            I srcSelection, I dstSelection, float srcOffset, float dstOffset) {
        // Animated slides last 250 ms; finishing a touch drag uses 125 ms instead.
        animateSlide(srcSelection, dstSelection, srcOffset, dstOffset, 250L);
    }

    private void animateSlide(
            I srcSelection, I dstSelection, float srcOffset, float dstOffset, long duration) {
        // Equal offsets mean the views already rest at the target, so the animation is skipped and
        // transition cleared.
        if (srcOffset == dstOffset) {
            transition = null;
            return;
        }

        slideAnimation = new EasedCurve(srcOffset, dstOffset, 0.0f, 1.0f, 0.0f, 0.0f);

        // Puts src in currentView at srcOffset and dst in nextView one slideDistance to its right,
        // before the first frame.
        swapViews(srcSelection, dstSelection);
        bindItem(currentView, srcSelection);
        bindItem(nextView, dstSelection);
        updateSlidePosition(srcOffset);

        // A rising offset moves content right, towards the previous item.
        transition = srcOffset < dstOffset ? Transition.MOVE_RIGHT : Transition.MOVE_LEFT;

        animator.setDuration(duration);
        animator.start();
    }

    private void onAnimatorUpdate(ValueAnimator animator) {
        float fraction = animator.getAnimatedFraction();
        // Transition is read on each frame, so after a cancel clears it, late updates change
        // nothing.
        if (transition == Transition.MOVE_LEFT || transition == Transition.MOVE_RIGHT) {
            float offset = slideAnimation.valueAt(fraction);
            updateSlidePosition(offset);
        } else if (transition == Transition.FADE) {
            updateFadeAlpha(fraction);
        }
    }

    private void selectPrevious() {
        long index = getSelectionIndex();
        // With no previous item the index stays, so the same item is selected again; normally the
        // disabled button stops this call.
        long nextIndex = itemList.hasItem(index) ? index - 1 : index;
        selectAt(nextIndex, Transition.MOVE_RIGHT);
    }

    private void showItemPopup() {
        // Prevents stacking dialogs, and does nothing before a list exists.
        if (dialogShowing || itemList == null) {
            return;
        }

        // With no selection the popup uses index 0 to ask for its items.
        long selectedIndex = selection == null ? 0 : getSelectionIndex();
        var items = itemList.getItemsAt(selectedIndex);
        // Fewer than two items leave nothing to choose, so no dialog opens.
        if (items.size() <= 1) {
            return;
        }

        dialogShowing = true;

        // Dialog positions are relative to the first listed item; this converts them to list
        // indices and back.
        long firstIndex = itemList.indexOf(items.get(0));
        long finalSelectedIndex = selectedIndex;
        BaseAdapter baseAdapter =
                new BaseAdapter() {
                    // Reuses the recycled view when its tag is a holder for that same view;
                    // otherwise inflates the selected layout and tags the new view with its
                    // holder.
                    private ItemHolder obtainItemView(View view, ViewGroup parent) {
                        if (view != null) {
                            Object tag = view.getTag();
                            if (tag instanceof ItemHolder) {
                                ItemHolder holder = (ItemHolder) tag;
                                if (holder.view == view) {
                                    return holder;
                                }
                            }
                        }

                        ItemHolder holder = createItemView(parent, true);
                        holder.view.setTag(holder);
                        return holder;
                    }

                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public I getItem(int index) {
                        return items.get(index);
                    }

                    @Override
                    public long getItemId(int index) {
                        return index;
                    }

                    @Override
                    public View getView(int index, View view, ViewGroup parent) {
                        ItemHolder holder = obtainItemView(view, parent);
                        bindItemView(holder, getItem(index), true);
                        // Activates only the row of the current selection, comparing list indices.
                        holder.view.setActivated(index + firstIndex == finalSelectedIndex);
                        return holder.view;
                    }
                };

        DialogInterface.OnClickListener onItemClickListener =
                (dialog, which) -> onPopupItemChosen(firstIndex, dialog, which);

        // Position of the current selection within the dialog list, shown as the checked row.
        int selectedItemForDialog = (int) (selectedIndex - firstIndex);
        Dialog dialog =
                new AlertDialog.Builder(getContext())
                        .setSingleChoiceItems(baseAdapter, selectedItemForDialog, onItemClickListener)
                        .create();

        // Resets dialogShowing on every dismissal, including a back press, so the popup can open
        // again.
        dialog.setOnDismissListener(dialogInterface -> onPopupDismissed(dialogInterface));
        dialog.show();
    }

    private void selectNext() {
        long index = getSelectionIndex();
        // With no next item the index stays, as in selectPrevious.
        long nextIndex = itemList.isValid(index) ? index + 1 : index;
        selectAt(nextIndex, Transition.MOVE_LEFT);
    }

    private void setContentSize(int width, int height) {
        labelWidth = width;
        labelHeight = height;
        // onMeasure and onLayout read these sizes, so a new layout pass is needed.
        requestLayout();
    }

    private void selectAt(long index, Transition transition) {
        // With the list from setItems(Collection), an out-of-range index yields null and clears
        // the selection.
        setSelectionWithTransition(itemList.getItem(index), transition);
    }

    /**
     * Keeps the holders when current already shows src or next already shows dst; otherwise
     * exchanges them. Example: after sliding A to B, current holds A and next holds B; sliding on
     * to C swaps them, so B's holder becomes current without rebinding and only the other holder
     * is rebound to C.
     */
    private void swapViews(I srcSelection, I dstSelection) {
        if (srcSelection != null && srcSelection.equals(currentView.tag)) return;
        if (dstSelection != null && dstSelection.equals(nextView.tag)) return;

        ItemHolder tmp = currentView;
        currentView = nextView;
        nextView = tmp;
    }

    private void updateButtons() {
        // Each button is enabled only when a selection exists and the list reports a neighbour in
        // that direction.
        prevButton.setEnabled(selection != null && itemList.hasItem(getSelectionIndex()));
        nextButton.setEnabled(selection != null && itemList.isValid(getSelectionIndex()));
    }

    private void updateFadeAlpha(float fraction) {
        // At fraction 0.5 both views get 0.5 cubed, 0.125; at 0 the current view is opaque and the
        // next one is transparent.
        currentView.view.setAlpha(FADE_INTERPOLATOR.getInterpolation(1.0f - fraction));
        nextView.view.setAlpha(FADE_INTERPOLATOR.getInterpolation(fraction));
    }

    private void startTransition(I srcSelection, I dstSelection, final Transition transition) {
        // The first transition attaches both holder views to the frame; the frame has no children
        // before it, except in edit mode.
        int childCount = contentFrame.getChildCount();
        if (childCount == 0) {
            contentFrame.addView(currentView.view);
            contentFrame.addView(nextView.view);
        }

        // Stops any running animation first; its cancel callback clears transition so the end
        // handler hides nothing.
        animator.cancel();

        switch (transition) {
            case JUMP:
                jumpToItem(dstSelection);
                return;

            case MOVE_LEFT:
                animateFromTo(srcSelection, dstSelection, 0, -slideDistance);
                return;

            case MOVE_RIGHT:
                // Sources and offsets are swapped: the new, earlier item goes in currentView at
                // -slideDistance and slides to 0, while the old item in nextView moves out to the
                // right.
                animateFromTo(dstSelection, srcSelection, -slideDistance, 0);
                return;

            case FADE:
                fadeTo(srcSelection, dstSelection);
                return;
        }

        // Reached only by an enum value with no case above.
        throw new AssertionError();
    }

    private void updateSlidePosition(float offset) {
        currentView.view.setTranslationX(offset);
        // The next view is kept one slideDistance right of the current one. The fraction is the
        // share of that distance covered, capped at 1: with slideDistance 110 and offset -55 it is
        // 0.5, and both alphas are 0.5^6, about 0.016.
        nextView.view.setTranslationX(offset + slideDistance);
        float fraction = Math.min(1.0f, Math.abs(offset / slideDistance));
        currentView.view.setAlpha(SLIDE_INTERPOLATOR.getInterpolation(1.0f - fraction));
        nextView.view.setAlpha(SLIDE_INTERPOLATOR.getInterpolation(fraction));
    }

    private void setSelectionWithTransition(I item, Transition transition) {
        // The selection and listener are updated before the animation starts, so listeners see the
        // new item at once.
        I oldItem = selection;
        setSelectionInternal(item);
        startTransition(oldItem, selection, transition);
    }

    private long getSelectionIndex() {
        // Unboxes the index, so the selection must be non-null and in the list; a null Long would
        // throw here.
        return itemList.indexOf(selection);
    }

    /**
     * Sets the selection with no animation and no equality check; callers decide whether the item
     * changed.
     */
    private void setSelectionInternal(I item) {
        selection = item;

        if (listener != null) {
            listener.onItemSelected(item);
        }

        updateButtons();
    }

    private void bindItem(ItemHolder itemHolder, I item) {
        bindItemView(itemHolder, item, false);
    }

    @SuppressWarnings("unchecked")
    private <V extends ItemHolder> void bindItemView(ItemHolder itemHolder, I item, boolean selected) {
        // A null item hides the holder. The tag caches the last bound item, so binding the same
        // item again skips adapter.bind.
        if (item == null) {
            itemHolder.view.setVisibility(View.INVISIBLE);
        } else {
            itemHolder.view.setVisibility(View.VISIBLE);
            if (!Objects.equals(itemHolder.tag, item)) {
                // The cast is safe because every holder was created by this adapter's createView.
                ItemViewAdapter<I, V> adapter = (ItemViewAdapter<I, V>) this.adapter;
                adapter.bind((V) itemHolder, item, selected);
                itemHolder.tag = item;
            }
        }
    }

    private void fadeTo(I srcSelection, I dstSelection) {
        // Both views rest at translation 0 and overlap, so the fade is a pure cross-fade: current
        // at alpha 1, next at 0.
        swapViews(srcSelection, dstSelection);

        bindItem(currentView, srcSelection);
        currentView.view.setTranslationX(0);

        bindItem(nextView, dstSelection);
        nextView.view.setTranslationX(0);

        updateFadeAlpha(0.0f);

        transition = Transition.FADE;
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Callback interface for selecting items in this {@link ItemPicker}.
     *
     * @param <I> the item type
     */
    public interface OnItemSelectedListener<I> {

        /**
         * Called when an item has been selected.
         *
         * @param item the selected item or <code>null</code> if none is selected
         */
        void onItemSelected(I item);
    }

    /**
     * A ViewAdapter is used for converting it's underlying items to its views.
     *
     * @param <I> the item type
     * @param <V> the view type
     */
    public abstract static class ItemViewAdapter<I, V extends ItemHolder> {

        /**
         * Read by createItemView when inflating normal and popup rows.
         */
        final int layoutRes;
        final int selectedLayoutRes;

        /**
         * Creates a new view adapter with the given layouts for normal and selected cases.
         *
         * @param layoutRes the layout to use in normal cases
         * @param selectedLayoutRes the layout to use for the selected item
         */
        public ItemViewAdapter(int layoutRes, int selectedLayoutRes) {
            this.layoutRes = layoutRes;
            this.selectedLayoutRes = selectedLayoutRes;
        }

        /**
         * Creates the associated item view for the given {@link View}.
         *
         * @param view the view
         * @param selected <code>true</code> whether the view uses the selected layout
         */
        public abstract V createView(View view, boolean selected);

        /**
         * Binds an item with the given item view
         *
         * @param itemView the item view
         * @param item the item to bind
         * @param selected <code>true</code> whether the view uses the selected layout
         */
        public abstract void bind(V itemView, I item, boolean selected);
    }

    /** Wraps the actual view objects of each item view. */
    public abstract static class ItemHolder {

        final View view;

        /**
         * The last item bound to this holder, compared with equals; null means nothing has been
         * bound.
         */
        private Object tag;

        /**
         * Instantiates a new item view.
         *
         * @param view the view for the item
         */
        protected ItemHolder(View view) {
            this.view = view;
        }
    }

    /**
     * MOVE_LEFT slides content left towards the next item, MOVE_RIGHT towards the previous one,
     * and JUMP replaces the item at once.
     */
    private enum Transition {
        MOVE_LEFT,
        MOVE_RIGHT,
        FADE,
        JUMP
    }

    /**
     * Turns gestures on the content frame into a drag: offset is the translation of the item at
     * index, and the item at index + 1 sits one slideDistance to its right.
     */
    private class TouchHandler implements OnTouchListener {

        private final GestureDetectorCompat gestureDetector;

        /**
         * Time of the previous event, used to tell how long the finger rested before lifting.
         */
        private long lastEventTime = -1;
        /**
         * True only on an up or cancel that comes 40 ms or more after the previous event;
         * handleFling then settles instead of flinging.
         */
        private boolean isFastTouch;

        /**
         * Captured on touch down, so every scroll is applied to the same starting point.
         */
        private float startOffset;
        private long startSelection;

        private float offset;
        private long index;

        TouchHandler() {
            this.gestureDetector =
                    new GestureDetectorCompat(
                            getContext(),
                            new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onDown(MotionEvent e) {
                                    // Returning true on down is needed for the detector to report
                                    // the scroll, fling and tap that follow.
                                    beginDrag();
                                    return true;
                                }

                                @Override
                                public boolean onFling(
                                        MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                    handleFling(velocityX);
                                    return true;
                                }

                                @Override
                                public boolean onScroll(
                                        MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                    // Uses the total distance since touch down rather than the
                                    // step distanceX, because updateOffset works from startOffset.
                                    handleScroll(e2.getX() - e1.getX());
                                    return true;
                                }

                                @Override
                                public boolean onSingleTapUp(MotionEvent e) {
                                    handleTap();
                                    return true;
                                }
                            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Without a selection the touch is not consumed, so the frame's own handling still
            // fires the click listener and a tap can open the popup.
            if (selection == null) return false;

            int actionMasked = event.getActionMasked();
            boolean finishing = actionMasked == MotionEvent.ACTION_UP
                    || actionMasked == MotionEvent.ACTION_CANCEL;

            long eventTime = event.getEventTime();
            long timeElapsed = eventTime - lastEventTime;
            lastEventTime = eventTime;
            isFastTouch = finishing && timeElapsed >= 40;

            // Down, scroll, fling and tap are consumed by the detector; an up after a drag with no
            // fling falls through to settle.
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            if (finishing) {
                settle();
            }

            return true;
        }

        private I getItem2(long index) {
            return itemList.getItem(index);
        }

        private float dampen(float f) {
            // Maps an overscroll of f slides to (1 - 10^-f) * 0.25, which approaches a quarter
            // slide: f = 1 gives 0.225, so dragging 110 px past an end with slideDistance 110
            // moves about 25 px.
            return (float) ((1 - Math.pow(10, -f)) * .25);
        }

        private void settleTo(boolean moveLeft) {
            // The item at index is the left one and index + 1 the right one; past either end
            // getItem gives null and that holder is hidden.
            I prevItem = getItem2(index);
            I nextItem = getItem2(index + +1);

            // Moving left selects the right item and slides to -slideDistance; otherwise the left
            // item is selected and slides to 0. Both take 125 ms.
            if (moveLeft) {
                setSelectionIfChanged(nextItem);
                animateSlide(prevItem, nextItem, offset, -slideDistance, 125);
            } else {
                setSelectionIfChanged(prevItem);
                animateSlide(prevItem, nextItem, offset, 0, 125);
            }
        }

        private void beginDrag() {
            // Starts from the translation of the holder showing the selection, so grabbing a
            // running animation continues from where it is.
            startOffset =
                    (Objects.equals(currentView.tag, selection) ? currentView : nextView)
                            .view.getTranslationX();
            startSelection = getSelectionIndex();

            // Normalises offset and index before any scroll arrives.
            updateOffset(0);
        }

        private void handleFling(float velocityX) {
            // Falls back to a normal settle when the fast-touch flag is set or there is no item in
            // the fling direction.
            if (isFastTouch
                    || (velocityX >= 0 && !itemList.hasItem(index))
                    || (velocityX < 0 && !itemList.isValid(index))) {
                settle();
                return;
            }

            // Projects the fling: velocity in px/s times 0.125 s. At -1000 px/s from offset -20
            // the target is -145.
            float destOffset = offset + velocityX / 1000 * 250 * .5f;
            // Same halfway test as settle: move left when destOffset is at most -slideDistance /
            // 2; with slideDistance 110, -145 qualifies.
            boolean moveLeft = -destOffset >= slideDistance + destOffset;
            settleTo(moveLeft);
        }

        private void handleScroll(float distanceX) {
            // Stops a running settle animation so it does not fight the finger; the cancel also
            // clears transition.
            if (animator.isStarted()) {
                animator.cancel();
            }

            updateOffset(distanceX);

            I prevItem = getItem2(index);
            I nextItem = getItem2(index + 1);
            // Rebinds holders only when the drag crossed into new items, thanks to swapViews and
            // the tag cache.
            swapViews(prevItem, nextItem);
            bindItem(currentView, prevItem);
            bindItem(nextView, nextItem);
            updateSlidePosition(offset);
        }

        private void handleTap() {
            contentFrame.performClick();
        }

        private void settle() {
            // Moves to the next item when offset is at or beyond -slideDistance / 2; with 110, an
            // offset of -60 moves left and -50 springs back.
            settleTo(-offset >= slideDistance + offset);
        }

        private void setSelectionIfChanged(I item) {
            // Avoids repeat listener calls when a drag ends on the item already selected.
            if (Objects.equals(selection, item)) return;
            setSelectionInternal(item);
        }

        private void updateOffset(float deltaX) {
            // Brings offset into the range -slideDistance..0 by stepping index. Example:
            // slideDistance 110, start 0, delta -250 gives -140 at index + 1, then -30 at index +
            // 2.
            offset = startOffset + deltaX;
            index = startSelection;

            // overflowing right?
            while (offset < -slideDistance && itemList.isValid(index)) {
                offset += slideDistance;
                index += 1;
            }

            // <0 offset, but no more selections left?
            if (offset < 0 && !itemList.isValid(index)) {
                // With no next item, the leftover overscroll is damped to under a quarter slide.
                offset = -dampen(-offset / slideDistance) * slideDistance;
            }

            // overflowing left?
            while (offset > 0 && itemList.hasItem(index)) {
                offset -= slideDistance;
                index -= 1;
            }

            // >0 offset, but no more selections left?
            if (offset > 0 && !itemList.hasItem(index)) {
                // With no previous item, a rightward drag is damped in the same way.
                offset = dampen(offset / slideDistance) * slideDistance;
            }
        }
    }
}
