/*
 * Builds an activity's three-tab bottom navigation bar and binds each tab to a Runnable supplied
 * by the caller. It finds the AHBottomNavigation view in the activity's layout and adds the files,
 * favorites and settings items in that order. It then applies the bar's colours and installs a
 * listener that maps the selected tab index back to the matching action.
 */
package com.quanoren.aw.android.ui.navigation;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.quanoren.aw.android.R;

public class MenuHelper {

    public static AHBottomNavigation create (final Activity activity, final Runnable filesAction,
                                             final Runnable favoritesAction, final Runnable settingsAction){
        // The layout must contain a bottom_navigation view of this type. Otherwise the cast
        // throws, or addItem runs on a null reference.
        final AHBottomNavigation bottomNavigation = (AHBottomNavigation) activity.findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem
                files = new AHBottomNavigationItem(R.string.files, R.drawable.file_icon_folder, R.color.colorPrimary);
        AHBottomNavigationItem
                favorites = new AHBottomNavigationItem(R.string.favorites, R.drawable.file_favorited, R.color.colorPrimary);
        AHBottomNavigationItem
                settings = new AHBottomNavigationItem(R.string.settings, R.drawable.ic_menu_settings, R.color.colorPrimary);

        // The order of these calls fixes the tab positions 0, 1 and 2 that the listener's switch
        // relies on, so any reordering here needs the same change in the switch.
        bottomNavigation.addItem(files);
        bottomNavigation.addItem(favorites);
        bottomNavigation.addItem(settings);

        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(activity, R.color.bottomBarBackgroundColor));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setAccentColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        bottomNavigation.setInactiveColor(ContextCompat.getColor(activity, R.color.bottomBarInactiveColor));
        bottomNavigation.setColored(false);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    @Override
                    public boolean onTabSelected(int position, boolean wasSelected) {
                        // wasSelected is ignored, so tapping the tab that is already selected runs
                        // its action again. Any position other than 0 to 2 does nothing.
                        switch (position){
                            case 0:
                                filesAction.run();
                                break;
                            case 1:
                                favoritesAction.run();
                                break;
                            case 2:
                                settingsAction.run();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                }
        );
        return bottomNavigation;
    }
}
