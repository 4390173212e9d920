package com.mimevel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints the icons of the menu items shown on the bar with the colorControlNormal of the bar's
 * themed context; the icons in the overflow menu keep their own colours.
 */
public class MenuIconTinter {
    @SuppressLint("RestrictedApi")
    public void tintMenu(Menu menu, Context barContext) {
        TypedArray a = barContext.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.colorControlNormal});
        ColorStateList color = ColorStateList.valueOf(a.getColor(0, 0xFF757575));
        a.recycle();
        // Decides now which items the bar shows, before the toolbar lays them out.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).flagActionItems();
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                boolean onBar = item instanceof MenuItemImpl && ((MenuItemImpl) item).isActionButton();
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTintList(icon, onBar ? color : null);
                item.setIcon(icon);
            }
        }
    }
}
