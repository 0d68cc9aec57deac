/*
 * Shows a single error row: the first LabelValue's label as the title and its value as the
 * message. getView inflates directory_list_error and caches its two TextViews in an
 * ErrorViewHolder kept in the view tag, reusing it when the row view is recycled.
 */
package com.quanoren.aw.android.ui.fragment.listing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;

import java.util.List;

public class ErrorListAdapter extends ArrayAdapter<LabelValue> {

	/**
	 * Holds the title and message TextViews of one row so a recycled view skips findViewById.
	 */
	private class ErrorViewHolder {
		
		private TextView titleView;
		private TextView messageView;

		public TextView getTitleView() {
			return titleView;
		}

		public void setTitleView(TextView titleView) {
			this.titleView = titleView;
		}

		public TextView getMessageView() {
			return messageView;
		}

		public void setMessageView(TextView messageView) {
			this.messageView = messageView;
		}
	}
	
	public ErrorListAdapter(AppCompatActivity activity, int resource, List<LabelValue> entryList) {
		super(activity, resource, entryList);
	}

	/**
	 * Only position 0 is ever shown, whatever the list size; an empty list makes getItem(0) throw,
	 * so the list needs at least one entry.
	 */
	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ErrorViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ErrorViewHolder();
			convertView = ((AppCompatActivity) getContext()).getLayoutInflater().inflate(R.layout.directory_list_error, parent, false);
			viewHolder.setTitleView((TextView) convertView.findViewById(R.id.listingErrorText));
			viewHolder.setMessageView((TextView) convertView.findViewById(R.id.listingErrorTextMessage));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ErrorViewHolder) convertView.getTag();
		}

		LabelValue lbl = getItem(position);
		viewHolder.getTitleView().setText(lbl.getLabel());
		viewHolder.getMessageView().setText(lbl.getValue());
	
		return convertView;
	}
}
