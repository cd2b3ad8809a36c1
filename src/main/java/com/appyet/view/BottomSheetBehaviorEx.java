package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behaviour of the item sheet (bottom_sheet_frame), set from the layout. */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
