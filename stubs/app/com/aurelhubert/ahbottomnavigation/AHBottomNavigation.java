/*
 * Stand-in for the AHBottomNavigation library's bottom bar, which no registry serves for AndroidX:
 * a row of tabs, each an icon over its title, that tells its listener the position of the tab
 * tapped. Only the members the app calls are here.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

  public interface OnTabSelectedListener {
    boolean onTabSelected(int position, boolean wasSelected);
  }

  private final List<TextView> tabs = new ArrayList<>();
  private OnTabSelectedListener listener;
  private int accentColor = 0xFF000000;
  private int inactiveColor = 0xFF757575;
  private int currentItem = 0;

  public AHBottomNavigation(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  public void addItem(AHBottomNavigationItem item) {
    final int position = tabs.size();
    TextView tab = new TextView(getContext());
    tab.setGravity(Gravity.CENTER);
    tab.setText(item.getTitleRes());
    Drawable icon = getContext().getDrawable(item.getDrawableRes());
    tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    tab.setOnClickListener(v -> select(position));
    tabs.add(tab);
    addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    updateColors();
  }

  private void select(int position) {
    boolean wasSelected = position == currentItem;
    currentItem = position;
    updateColors();
    if (listener != null) {
      listener.onTabSelected(position, wasSelected);
    }
  }

  private void updateColors() {
    for (int i = 0; i < tabs.size(); i++) {
      tabs.get(i).setTextColor(i == currentItem ? accentColor : inactiveColor);
    }
  }

  public void setDefaultBackgroundColor(int color) {
    setBackgroundColor(color);
  }

  public void setBehaviorTranslationEnabled(boolean enabled) {
    // The bar stays in place; it does not hide on scroll.
  }

  public void setAccentColor(int color) {
    accentColor = color;
    updateColors();
  }

  public void setInactiveColor(int color) {
    inactiveColor = color;
    updateColors();
  }

  public void setColored(boolean colored) {
    // Tabs are always drawn on the default background colour.
  }

  public void setOnTabSelectedListener(OnTabSelectedListener listener) {
    this.listener = listener;
  }
}
