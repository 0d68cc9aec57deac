/*
 * Callback that receives a selected list position as an int index.
 */
package com.quanoren.aw.android.ui.fragment;

public interface OnPositionSelectedListener {

    public void onPositionSelected(int position);
}
