package com.quanoren.aw.android.ui.fragment.bean;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanoren.aw.appserver.shared.resource.Entry;

/**
 * The views of a listing row that also shows a file's size, its offline mark, its selection box
 * and the progress of its transfer.
 */
public class TransferViewHolder extends EntryViewHolder {

  private TextView sizeView;
  private ImageView statusIconView;
  private CheckBox checkBox;
  private ProgressBar transferBar;
  private Entry entry;

  public TextView getSizeView() {
    return sizeView;
  }

  public void setSizeView(TextView sizeView) {
    this.sizeView = sizeView;
  }

  public ImageView getStatusIconView() {
    return statusIconView;
  }

  public void setStatusIconView(ImageView statusIconView) {
    this.statusIconView = statusIconView;
  }

  public CheckBox getCheckBox() {
    return checkBox;
  }

  public void setCheckBox(CheckBox checkBox) {
    this.checkBox = checkBox;
  }

  public ProgressBar getTransferBar() {
    return transferBar;
  }

  public void setTransferBar(ProgressBar transferBar) {
    this.transferBar = transferBar;
  }

  public void setEntry(Entry entry) {
    this.entry = entry;
  }

  /**
   * Shows the transfer bar with the item's progress while it is transferred, and hides it
   * otherwise. A row rebound to another entry since is left alone.
   */
  public void bind(EntryItem item) {
    if (entry != item.getEntry()) {
      return;
    }
    EntryItem.TransferState state = item.getTransferState();
    if (state.getStatus() == EntryItem.TransferStatus.NONE) {
      transferBar.setVisibility(View.GONE);
    } else {
      transferBar.setVisibility(View.VISIBLE);
      transferBar.setProgress(state.getProgress());
    }
  }
}
