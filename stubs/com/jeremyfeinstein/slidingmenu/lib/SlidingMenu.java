// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (SlidingMenu library, not served): a small
// ViewGroup holding the activity's content and a left (and, in LEFT_RIGHT mode, a right) menu. A shown menu
// takes the width behind the content and the content moves aside; a tap on the content shows it again.
// No drag gestures and no animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;

    public static final int SLIDING_CONTENT = 1;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY_MENU = 2;

    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private final FrameLayout content;
    private int mode = LEFT;
    private float fadeDegree;
    private int behindOffset;
    private int behindWidth = -1;
    private int showing = SHOWING_CONTENT;

    public SlidingMenu(Context context) {
        super(context);
        menu = new FrameLayout(context);
        secondaryMenu = new FrameLayout(context);
        content = new FrameLayout(context);
        // The content is added last, so it is drawn over the menus.
        addView(menu);
        addView(secondaryMenu);
        addView(content);
        updateVisibility();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateVisibility();
    }

    /** Kept for the caller; a menu here does not slide, so it is not faded. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Width of the content strip left in view while a menu shows. */
    public void setBehindOffset(int px) {
        behindOffset = px;
        behindWidth = -1;
        requestLayout();
    }

    /** Width of a shown menu. */
    public void setBehindWidth(int px) {
        behindWidth = px;
        requestLayout();
    }

    /** Moves the views now inside android.R.id.content into this menu's content and puts this menu there. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            content.addView(child);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        menu.removeAllViews();
        inflater().inflate(layoutRes, menu, true);
    }

    public void setSecondaryMenu(int layoutRes) {
        secondaryMenu.removeAllViews();
        inflater().inflate(layoutRes, secondaryMenu, true);
    }

    /** The activity's own inflater, so <fragment> tags in the menu layouts are handled by the activity. */
    private LayoutInflater inflater() {
        Context context = getContext();
        return context instanceof Activity ? ((Activity) context).getLayoutInflater() : LayoutInflater.from(context);
    }

    public void showMenu() {
        show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        if (mode == LEFT_RIGHT) {
            show(SHOWING_SECONDARY_MENU);
        }
    }

    public void showContent() {
        show(SHOWING_CONTENT);
    }

    /** True while the left menu shows. */
    public boolean isMenuShowing() {
        return showing == SHOWING_MENU;
    }

    /** True while the right menu shows. */
    public boolean isSecondaryMenuShowing() {
        return showing == SHOWING_SECONDARY_MENU;
    }

    private void show(int what) {
        showing = what;
        updateVisibility();
        requestLayout();
    }

    private void updateVisibility() {
        menu.setVisibility(showing == SHOWING_MENU ? VISIBLE : INVISIBLE);
        secondaryMenu.setVisibility(showing == SHOWING_SECONDARY_MENU ? VISIBLE : INVISIBLE);
    }

    private int menuWidth(int width) {
        return behindWidth >= 0 ? Math.min(behindWidth, width) : Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidthSpec = MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        menu.measure(menuWidthSpec, heightSpec);
        secondaryMenu.measure(menuWidthSpec, heightSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = menuWidth(width);
        menu.layout(0, 0, menuWidth, height);
        secondaryMenu.layout(width - menuWidth, 0, width, height);
        int shift = showing == SHOWING_MENU ? menuWidth : showing == SHOWING_SECONDARY_MENU ? -menuWidth : 0;
        content.layout(shift, 0, shift + width, height);
    }

    /** While a menu shows, a tap on the content strip shows the content. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (showing != SHOWING_CONTENT && event.getAction() == MotionEvent.ACTION_DOWN
                && event.getX() >= content.getLeft() && event.getX() < content.getRight()) {
            showContent();
            return true;
        }
        return false;
    }
}
