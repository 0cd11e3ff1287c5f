package com.dalralio.common.view;

import android.view.View;

/** Button callbacks of MDAlertDialog: both forms are called on each click, implement either. */
public interface DialogOnClickListener {
    default void clickLeftButton(MDAlertDialog dialog, View view) {
    }

    default void clickRightButton(MDAlertDialog dialog, View view) {
    }

    default void doLeftButton() {
    }

    default void doRightButton() {
    }
}
