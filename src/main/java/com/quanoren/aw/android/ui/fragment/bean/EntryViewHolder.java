package com.quanoren.aw.android.ui.fragment.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of a listing row: icon, title and the spinner of the loading row.
 */
public class EntryViewHolder {

  private ImageView iconView;
  private TextView titleView;
  private ProgressBar progressBar;

  public ImageView getIconView() {
    return iconView;
  }

  public void setIconView(ImageView iconView) {
    this.iconView = iconView;
  }

  public TextView getTitleView() {
    return titleView;
  }

  public void setTitleView(TextView titleView) {
    this.titleView = titleView;
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public void setProgressBar(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }
}
