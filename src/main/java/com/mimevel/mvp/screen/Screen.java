package com.mimevel.mvp.screen;

import java.util.function.Supplier;

import app.mvp.Location;
import app.mvp.LocationBuilder;
import app.mvp.MvpPresenter;

/**
 * A screen key for a presenter that needs no layout (a dialog), or one made from a builder.
 */
public class Screen extends Location {
    public Screen(Supplier<MvpPresenter> presenterFactory) {
        super(builder(presenterFactory));
    }

    protected Screen(LocationBuilder builder) {
        super(builder);
    }

    public static LocationBuilder builder(Supplier<MvpPresenter> presenterFactory) {
        return Location.builder(presenterFactory);
    }
}
