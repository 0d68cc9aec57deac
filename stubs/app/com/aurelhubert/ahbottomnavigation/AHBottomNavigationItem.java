/*
 * Stand-in for the AHBottomNavigation library's tab item: a title and an icon, by resource id (the
 * colour is not used: the bar colours its tabs itself).
 */
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

  private final int titleRes;
  private final int drawableRes;

  public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
    this.titleRes = titleRes;
    this.drawableRes = drawableRes;
  }

  int getTitleRes() {
    return titleRes;
  }

  int getDrawableRes() {
    return drawableRes;
  }
}
