package com.quanoren.aw.android.ui.fragment.bean;

/**
 * A label and its value, as a message row shows them.
 */
public class LabelValue {

  private final CharSequence label;
  private final CharSequence value;

  public LabelValue(CharSequence label, CharSequence value) {
    this.label = label;
    this.value = value;
  }

  public CharSequence getLabel() {
    return label;
  }

  public CharSequence getValue() {
    return value;
  }
}
