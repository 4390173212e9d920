/*
 * Image view that keeps the drawable's aspect ratio, centre-crops it, and optionally tints it with
 * a MODULATE colour filter taken from the tintColor attribute.
 */
package com.mimevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.mimevel.calcudoku.R;

public class LogoView extends AppCompatImageView {

    public LogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public LogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LogoView, defStyleAttr, 0);
        int tintColor = a.getColor(R.styleable.LogoView_tintColor, 0);
        a.recycle();

        // A tintColor of 0, which is fully transparent black and also the default when the
        // attribute is absent, leaves the image untinted.
        if (tintColor != 0x00000000) {
            setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.MODULATE));
        }
    }
}
