/*
 * Draws a handle and a bubble beside a list and keeps them in step with it. Touching or dragging
 * this view moves the handle to the finger, scrolls the list to the matching row and shows that
 * row's bubble text when the adapter supplies one. Scrolling the list by other means moves the
 * handle through the scroll listener. setViewsToUse must run before the first touch, and
 * setRecyclerView must run before a drag can scroll anything.
 */
package com.brimevia.easytrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Barre de défilement rapide placée à côté d'une RecyclerView : glisser la poignée fait défiler
 * la liste jusqu'à la ligne correspondante et affiche la bulle de cette ligne ; faire défiler la
 * liste déplace la poignée.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Texte de la bulle pour une position, fourni par l'adapter de la liste.
     */
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }

    private TextView mBubble;
    private View mHandle;
    private RecyclerView mRecyclerView;

    /**
     * Maps the list's scroll fraction to a handle height. For example, with offset 500, range 3000
     * and extent 1000, the usable range is 2000, so a view 800 high puts the handle at 800 * 500 /
     * 2000 = 200.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Pendant un glissement c'est la poignée qui mène
            if (mHandle == null || mHandle.isSelected())
                return;
            int offset = recyclerView.computeVerticalScrollOffset();
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            // When all rows fit, the range is 0 and the handle goes to the top, which avoids
            // dividing by zero.
            setHandlePosition(range > 0 ? getHeight() * offset / (float) range : 0);
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Children are moved with setY, so clipping is turned off to keep the handle and bubble
        // drawn even outside their layout slots.
        setClipChildren(false);
    }

    /**
     * Inflates the layout into this view. The bubble stays hidden until a drag shows it.
     */
    public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        mBubble = findViewById(bubbleResId);
        mBubble.setVisibility(INVISIBLE);
        mHandle = findViewById(handleResId);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Marking the handle as selected flags a drag, so the scroll listener stops moving
                // the handle and the finger position wins.
                mHandle.setSelected(true);
                setHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling ends the drag and hides the bubble. From then on, list
                // scrolling drives the handle again.
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Fait défiler la liste à la ligne qui correspond à la hauteur y, et montre sa bulle.
     */
    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || getHeight() == 0)
            return;
        int count = adapter.getItemCount();
        // Maps the touch height to a row and clamps it. With height 800 and 50 rows, y 400 gives
        // row 25, y 800 gives 50, clamped to 49, and a touch above the view gives row 0.
        int position = Math.max(0, Math.min(count - 1, (int) (y / getHeight() * count)));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof BubbleTextGetter) {
            mBubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
            mBubble.setVisibility(VISIBLE);
        }
    }

    private void setHandlePosition(float y) {
        int height = getHeight();
        int handleHeight = mHandle.getHeight();
        // Centres the handle on y, kept inside the view. With height 800 and a handle 40 high, y
        // 10 gives -10, clamped to 0, and y 790 gives 770, clamped to 760.
        mHandle.setY(Math.max(0, Math.min(height - handleHeight, y - handleHeight / 2f)));
        // The bubble's bottom edge sits at y, so it appears just above the finger, clamped to the
        // view the same way.
        mBubble.setY(Math.max(0, Math.min(height - mBubble.getHeight(), y - mBubble.getHeight())));
    }
}
