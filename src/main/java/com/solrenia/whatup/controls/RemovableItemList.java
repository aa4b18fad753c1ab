/*
 * Extends RecyclerView with swipe-left removal: setupItemTouchHelper attaches an ItemTouchHelper
 * whose callback paints a red strip with Remove and Cancel labels while a row slides, and hands
 * the swiped position to the adapter's pendingRemoval. It then adds an item decoration that fills
 * the gap left by rows animating up or down with the background color. The adapter must be a
 * RecyclerAdapter by the time a row is swiped, since the callbacks cast to it. Each call to
 * setupItemTouchHelper attaches another helper and another decoration.
 */
package com.solrenia.whatup.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;

import com.solrenia.whatup.R;
import com.solrenia.whatup.adapters.RecyclerAdapter;

// list by recycler view with swipe left to remove item behavior
// after that it is still can be restored

public class RemovableItemList extends RecyclerView {

    Context mContext;
    /**
     * Self-reference so the anonymous callback and decoration can reach this list explicitly.
     */
    RemovableItemList mThis = this;

    public RemovableItemList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    // Init item touch helper with custom swipe-left callback
    public void setupItemTouchHelper(final String holderName) {

        // Zero drag directions and LEFT as the only swipe direction; onMove returns false, so rows
        // are never reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            Drawable background;
            boolean initiated;

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // Define if view can be left swiped, not for all types of views
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only view holders whose class string contains holderName may swipe; other row
                // types return 0 and stay fixed.
                if (!viewHolder.getClass().toString().contains(holderName))
                    return 0;
                RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                // While one removal is pending, any new swipe is refused, so the user has to
                // settle it first.
                if (adapter.hasPendingRemoval()) {
                    //handle already removing event
                    return 0;
                }
                // Falls back to the LEFT direction given to the SimpleCallback constructor.
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // Define item to be swiped to delete behavior
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The adapter position is handed on; what pendingRemoval does with it is up to the
                // adapter.
                int position = viewHolder.getAdapterPosition();
                RecyclerAdapter adapter = (RecyclerAdapter) mThis.getAdapter();
                adapter.pendingRemoval(position);
            }

            // View animation for swiping left
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // NO_POSITION means the holder has no adapter position, e.g. while it is being removed, so
                // nothing is drawn for it.
                if (viewHolder.getAdapterPosition() == NO_POSITION) {
                    return;
                }
                // Lazily creates one red drawable and reuses it for every frame.
                if (!initiated) {
                    background = new ColorDrawable(Color.RED);
                    initiated = true;
                }
                // dX is negative while swiping left, so the strip spans from right + dX to the
                // right edge; with a right edge of 1080 and dX = -300 it covers 780 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                int DELETE_MESSAGE_HEIGHT_HALF = 30;
                int MESSAGE_PADDING_LEFT = 170;
                // The text baseline sits 30 pixels below the row's middle; for a row from 100 to
                // 300 it is 200 + 30 = 230.
                int centerVert = itemView.getTop() + (itemView.getBottom()-itemView.getTop())/2 + DELETE_MESSAGE_HEIGHT_HALF;
                Paint delTextPaint = new Paint();
                delTextPaint.setColor(getResources().getColor(R.color.background));
                delTextPaint.setTextSize(60);
                delTextPaint.setTextAlign(Paint.Align.CENTER);
                // Remove is centered 200 pixels from the row's right edge and Cancel at x = 170;
                // sizes and offsets are raw pixels, not scaled by density.
                c.drawText("Remove", itemView.getRight() - 200, centerVert, delTextPaint);
                c.drawText("Cancel", MESSAGE_PADDING_LEFT, centerVert, delTextPaint);

                // The superclass call applies the dX translation to the row itself.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mThis);

        // we need to setup and attach the animator helper as well
        setUpAnimationDecoratorHelper();
    }

    // Animation for list items removing by swiping to left
    void setUpAnimationDecoratorHelper() {

        // Decoration onDraw runs before the children are drawn, so the filled gap lies under the
        // moving rows.
        mThis.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.background));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // The gap is painted only while the item animator is running.
                if (parent.getItemAnimator().isRunning()) {

                    int left = 0;
                    int right = parent.getWidth();
                    int top = 0;
                    int bottom = 0;

                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    int childCount = parent.getLayoutManager().getChildCount();
                    // Children are scanned in layout order: the last child with negative
                    // translation is taken as the row above the gap, and the first with positive
                    // translation as the row below it.
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);

                        if (child.getTranslationY() < 0) {
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            if (firstViewComingUp == null)
                                firstViewComingUp = child;
                        }
                    }

                    // With both neighbours, the gap runs from the upper row's drawn bottom to the
                    // lower row's drawn top; bottom 400 with translation -100 and top 500 with
                    // translation 150 gives 300 to 650.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // With no translated child the bounds stay 0 to width by 0 to 0, a zero-height
                    // rectangle, so nothing visible is drawn.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }
}
