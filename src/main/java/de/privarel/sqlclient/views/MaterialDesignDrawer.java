/*
 * Vertical LinearLayout whose height alone shows its state: closed, it gets minClose pixels; open,
 * it gets the parent's current height minus minOpen. toggleDrawer switches between the two states,
 * and every change goes through resize. resize writes the layout height, then reports the new size
 * to each resize listener. Interaction listeners are called before the open flag changes and again
 * after the resize. setMinClose resizes at once only while the drawer is closed; setMinOpen takes
 * effect at the next opening.
 */
package de.privarel.sqlclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer that hangs from the top of its parent over the content below. Closed it is minClose
 * pixels high; open it covers its parent but for minOpen pixels.
 */
public class MaterialDesignDrawer extends LinearLayout {

    /** The drawer hangs from the top side */
    public static final int ALIGNMENT_TOP = 1;

    private int minClose;
    private int minOpen;
    private boolean drawerOpen = false;
    private List<OnInteractionListener> interactionListeners = new ArrayList<>();
    private List<OnResizeListener> resizeListeners = new ArrayList<>();

    public MaterialDesignDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setMinClose(int minClose) {
        this.minClose = minClose;
        if (!drawerOpen) {
            resize(minClose);
        }
    }

    public void setMinOpen(int minOpen) {
        this.minOpen = minOpen;
    }

    public int getAlignment() {
        return ALIGNMENT_TOP;
    }

    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    public void addOnInteractionListener(OnInteractionListener listener) {
        interactionListeners.add(listener);
    }

    public void addOnResizeListener(OnResizeListener listener) {
        resizeListeners.add(listener);
    }

    public void openDrawer() {
        for (OnInteractionListener listener : interactionListeners) {
            listener.beforeDrawerOpened();
        }
        drawerOpen = true;
        // The parent's height is read at the moment of opening, so the parent must already be laid
        // out; e.g. a 1200 px parent with minOpen 200 gives 1000 px. The height is not updated if
        // the parent later changes size.
        resize(((View) getParent()).getHeight() - minOpen);
        for (OnInteractionListener listener : interactionListeners) {
            listener.afterDrawerOpened();
        }
    }

    /**
     * Private, so closing happens only through toggleDrawer.
     */
    private void closeDrawer() {
        for (OnInteractionListener listener : interactionListeners) {
            listener.beforeDrawerClosed();
        }
        drawerOpen = false;
        resize(minClose);
        for (OnInteractionListener listener : interactionListeners) {
            listener.afterDrawerClosed();
        }
    }

    public void toggleDrawer() {
        if (drawerOpen) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    private void resize(int size) {
        // The height is set on the layout params before any listener runs, so listeners see the
        // new size already applied.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = size;
        setLayoutParams(layoutParams);
        for (OnResizeListener listener : resizeListeners) {
            listener.drawerResized(size);
        }
    }

    public interface OnInteractionListener {
        void beforeDrawerClosed();

        void afterDrawerClosed();

        void beforeDrawerOpened();

        void afterDrawerOpened();
    }

    public interface OnResizeListener {
        void drawerResized(int size);
    }
}
