/*
 * Lists failed uploads in a RecyclerView, one row per CachedItem showing its file path and failure
 * reason. The RecyclerView callbacks delegate to the public createHolder and bindHolder, which
 * inflate failed_uploads_row and fill its two TextViews.
 */
package com.quanoren.aw.android.ui.fragment.listing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.cache.CachedItem;

import java.util.List;

public class FailedUploadsAdapter extends RecyclerView.Adapter<FailedUploadsAdapter.FailedUploadHolder> {

	/**
	 * Looks up both TextViews once when the row is created, so binding only sets text.
	 */
	static class FailedUploadHolder extends RecyclerView.ViewHolder {
		TextView filePathText;
		TextView failureReasonText;

		public FailedUploadHolder(@NonNull View itemView) {
			super(itemView);
			filePathText = itemView.findViewById(R.id.filePathText);
			failureReasonText = itemView.findViewById(R.id.failureReasonText);

		}
	}

	/**
	 * The caller's list itself is stored, not a copy, so the item count and row contents follow
	 * that list.
	 */
	private List<CachedItem> items;

	public FailedUploadsAdapter(List<CachedItem> items) {
		this.items = items;
	}

	@NonNull
	@Override
	public FailedUploadHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@NonNull
	public FailedUploadHolder createHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflating with the parent but without attaching gives the row the RecyclerView's layout
		// params, while leaving RecyclerView to add the view itself.
		View view = inflater.inflate(R.layout.failed_uploads_row, parent, false);
		return new FailedUploadHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull FailedUploadHolder holder, int position) {
		bindHolder(holder, position);
	}

	public void bindHolder(@NonNull FailedUploadHolder holder, int position) {
		CachedItem item = items.get(position);
		holder.filePathText.setText(item.getFilePath());
		holder.failureReasonText.setText(item.getFailureReason());
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
