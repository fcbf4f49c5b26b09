/*
 * Supplies the color picker with a flag view inflated from a bubble layout. Each time the picker
 * reports a color, onRefresh tints the bubble image with that color through a single-color
 * ColorStateList, so the bubble always shows the selected color.
 */
package com.landeria.alarmwidget.pref;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.landeria.alarmwidget.R;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.flag.FlagView;

public class ColorBubbleFlag extends FlagView {

    private AppCompatImageView bubble;

    public ColorBubbleFlag(Context context) {
        super(context, R.layout.flag_fill_bubble);
        bubble =findViewById(R.id.bubble);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRefresh(ColorEnvelope colorEnvelope) {
        ImageViewCompat.setImageTintList(bubble,
                ColorStateList.valueOf(colorEnvelope.getColor()));
    }
}
