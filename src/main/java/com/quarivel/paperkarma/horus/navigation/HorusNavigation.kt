/*
 * Opens ConfirmScanActivity with a HorusState and the image paths, then finishes the current
 * screen so that going back skips it. Both methods build the same intent and behave the same way.
 * The context must be an AppCompatActivity, or the cast throws ClassCastException.
 */
package com.quarivel.paperkarma.horus.navigation

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.confirmscan.ConfirmScanActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.ui.HorusState

class HorusNavigation {
    /**
     * The field is nullable, but the constructor only accepts a non-null Context, so the let
     * blocks below run on every call.
     */
    private val context: Context?;

    constructor(context: Context) {
        this.context = context;
    }

    fun openConfirmScan(
        state: HorusState,
        processedImagePath: String,
        imagePath: String?,
        imageActionState: HomeActivity.ImageActionState?,
    ) {
        context?.let {
            val intent = ConfirmScanActivity.createIntent(
                it,
                state,
                processedImagePath,
                imagePath,
                imageActionState,
            );
            (it as AppCompatActivity).startActivity(intent);
            (it).finish();
        }
    }

    fun openConfirmScanForManualSelection(
        state: HorusState,
        processedImagePath: String,
        imagePath: String?,
        imageActionState: HomeActivity.ImageActionState?,
    ) {
        context?.let {
            val intent = ConfirmScanActivity.createIntent(
                it,
                state,
                processedImagePath,
                imagePath,
                imageActionState,
            );
            (it as AppCompatActivity).startActivity(intent);
            (it).finish();
        }
    }
}
