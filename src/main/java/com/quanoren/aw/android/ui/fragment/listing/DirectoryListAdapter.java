/*
 * Fills each row of a directory listing from an EntryItem and keeps track of which rows the user
 * has checked. getView reuses a TransferViewHolder stored in the row's tag. It shows a spinner row
 * for the EntryItem.EMPTY placeholder. For real entries it sets the name, icon, checkbox and a
 * status line built from the transfer state, or from the size and age. Checkbox clicks go to the
 * OnPositionSelectedListener, and the box then shows whatever selectedPositions holds. Selection
 * therefore changes only through toggleSelection or setItemSelected, which update
 * selectedPositions and the public counters and call notifyDataSetChanged.
 */
package com.quanoren.aw.android.ui.fragment.listing;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.google.common.base.Joiner;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.OnPositionSelectedListener;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.TransferViewHolder;
import com.quanoren.aw.android.util.FileIconResolver;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.format.size.ByteUnit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class DirectoryListAdapter extends ArrayAdapter<EntryItem> {

	/**
	 * Shared by every adapter instance; getView sets its locale on each call, so relative times
	 * follow the current configuration locale.
	 */
	private static PrettyTime prettyTime = new PrettyTime();
	
	private final OnPositionSelectedListener selectionListener;
	private final FileIconResolver iconResolver;
	/**
	 * Maps list position to true for each checked row. Unchecked positions are deleted rather than
	 * stored as false, so size() is the checked count. Keys are positions, not items, so they
	 * refer to whatever item sits at that index.
	 */
	private final SparseBooleanArray selectedPositions;
	/**
	 * When true, getView shows a checkbox on every non-placeholder row; clearSelection sets it
	 * back to false.
	 */
	public boolean selectionMode = false;
	/**
	 * Counts of checked directories and files, moved by one on each setItemSelected call according
	 * to the entry type.
	 */
	public int directoryCount = 0;
	public int fileCount = 0;
	
	
	public DirectoryListAdapter(final AppCompatActivity appCompatActivity, final int textViewResourceId,
			final List<EntryItem> objects, OnPositionSelectedListener listener) {
		super(appCompatActivity, textViewResourceId, objects);
		this.iconResolver = new FileIconResolver(appCompatActivity);
		this.selectedPositions = new SparseBooleanArray(objects.size());
		this.selectionListener= listener;
	}
	
	/**
	 * Routes ArrayAdapter.remove through removeItem, so both names remove the item from the
	 * backing list.
	 */
	@Override
	public void remove(EntryItem entryItem) {
		removeItem(entryItem);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TransferViewHolder viewHolder;
		String sizeString = null;
		Locale locale = getContext().getResources().getConfiguration().locale;
		prettyTime.setLocale(locale);

		// Inflates the row once and caches its child views in a TransferViewHolder kept in the
		// view tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new TransferViewHolder();
			convertView = ((AppCompatActivity) getContext()).getLayoutInflater().inflate(R.layout.directory_listitemsview, null);
			viewHolder.setIconView((ImageView) convertView.findViewById(R.id.fileicon));
			viewHolder.setTitleView((TextView) convertView.findViewById(R.id.filename));
			viewHolder.setSizeView((TextView) convertView.findViewById(R.id.filemetadata));
			viewHolder.setStatusIconView((ImageView) convertView.findViewById(R.id.filefavoriteicon));;
			viewHolder.setCheckBox((CheckBox) convertView.findViewById(R.id.selectrow));
			viewHolder.setTransferBar((ProgressBar) convertView.findViewById(R.id.fileProgress));
			viewHolder.setProgressBar((ProgressBar) convertView.findViewById(R.id.listProgress));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TransferViewHolder) convertView.getTag();
		}

		if (selectionMode) {
			viewHolder.getCheckBox().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getCheckBox().setVisibility(View.GONE);
		}
		
		final EntryItem entryItem = getItem(position);
		final Entry entry = entryItem.getEntry();
		
		// Hidden on every call so a recycled row does not keep the favorite icon of its previous
		// entry; only the file branch below shows it again.
		viewHolder.getStatusIconView().setVisibility(View.INVISIBLE);
		
		// The placeholder row shows only the progress bar; every other child view is hidden,
		// including the checkbox even in selection mode.
		if (entryItem == EntryItem.EMPTY) {
			viewHolder.getTransferBar().setVisibility(View.GONE);
			viewHolder.getIconView().setVisibility(View.GONE);
			viewHolder.getProgressBar().setVisibility(View.VISIBLE);
			viewHolder.getSizeView().setVisibility(View.GONE);
			viewHolder.getTitleView().setVisibility(View.GONE);
			viewHolder.getCheckBox().setVisibility(View.GONE);
		} else {
			viewHolder.setEntry(entry);
			// Transfer progress is on a 0 to 100 scale.
			viewHolder.getTransferBar().setMax(100);
			viewHolder.getTitleView().setVisibility(View.VISIBLE);
			viewHolder.getTitleView().setText(PathUtils.getFileName(entry.getName()));
			viewHolder.getTitleView().setContentDescription(PathUtils.getFileName(entry.getName()));
			// Checked state is read by position, so a recycled row shows the selection of its new
			// position rather than its old one.
			viewHolder.getCheckBox().setChecked(selectedPositions.get(position));
			viewHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The holder is read from the tag of the checkbox's parent, so the checkbox
					// must sit directly inside the row root. After the listener runs, the box is
					// reset from selectedPositions, so it shows the state the listener left rather
					// than the raw click toggle.
					TransferViewHolder chbHolder  = (TransferViewHolder)((View)v.getParent()).getTag();
					selectionListener.onPositionSelected(position);
					chbHolder.getCheckBox().setChecked(selectedPositions.get(position));
				}
			});
			viewHolder.getProgressBar().setVisibility(View.GONE);
			viewHolder.getIconView().setVisibility(View.VISIBLE);

			// The item holds only a weak reference to this holder, so it can reach the row while
			// shown without keeping a recycled or discarded view alive; bind then ties the item to
			// the holder.
			entryItem.setViewHolderRef(new WeakReference<>(viewHolder));
			viewHolder.bind(entryItem);
			
			switch (entry.getType()) {
			case FILE:
				viewHolder.getSizeView().setVisibility(View.VISIBLE);
				// A recycled row loses the warning style of the file it showed before.
				viewHolder.getSizeView().setTypeface(Typeface.DEFAULT);
				viewHolder.getSizeView().setTextColor(viewHolder.getTitleView().getTextColors());
				EntryItem.TransferState transferState = entryItem.getTransferState();
				// Queued or running transfers replace the size line with a status message. For
				// NONE, an entry with a null version gets the noLocalCopy message in bold red.
				// Otherwise the line is the formatted size and PrettyTime's relative change time
				// joined by ", ", such as "<size>, 3 days ago". Any other status leaves sizeString
				// null, which clears the text.
				switch (transferState.getStatus()) {
				case DOWN_PROGRESS:
					sizeString = getContext().getString(R.string.directoryListingPage_downloadInProgressMessage);
					break;
				case DOWN_QUEUED:
					sizeString = getContext().getString(R.string.directoryListingPage_downloadQueuedMessage);
					break;
				case UP_PROGRESS:
					String uploadInProgressMessage = getContext().getString(R.string.directoryListingPage_uploadInProgressMessage);
					sizeString = uploadInProgressMessage;
					break;
				case UP_QUEUED:
					sizeString = getContext().getString(R.string.directoryListingPage_uploadQueuedMessage);
					break;
				case NONE:
					if (entryItem.getEntry().getVersion() == null) {
						viewHolder.getTitleView().setTextIsSelectable(false);
						sizeString = getContext().getString(R.string.directoryListingPage_noLocalCopyMessage);
						viewHolder.getSizeView().setTypeface(Typeface.DEFAULT_BOLD);
						viewHolder.getSizeView().setTextColor(Color.RED);
					} else {
						String byteUnit = ByteUnit.format(entryItem.getSize(), locale);
						// getChangeTime is passed as epoch milliseconds, the unit java.util.Date
						// takes.
						Date modifyDate = new Date(entryItem.getChangeTime());
						String timeString = prettyTime.format(modifyDate);
						Joiner j = Joiner.on(", ");
						sizeString = j.join(byteUnit, timeString);
					}
					break;
				default:
					break;
				}
				viewHolder.getSizeView().setText(sizeString);
				viewHolder.getSizeView().setContentDescription(sizeString);

				// Set the file icon.
				viewHolder.getIconView().setImageResource(iconResolver.getFileIconResId(entry.getName()));
				viewHolder.getIconView().setContentDescription(getContext().getString(R.string.description_fileIcon));
				// This flag on the item is separate from the checkbox state in selectedPositions
				// and only drives the favorited status icon.
				if (entryItem.isSelected()) {
					viewHolder.getStatusIconView().setVisibility(View.VISIBLE);
					viewHolder.getStatusIconView().setImageResource(R.drawable.file_favorited);
					viewHolder.getStatusIconView().setContentDescription(getContext().getString(R.string.description_favoriteIcon));
				}
				break;
			// Directories have no size line or transfer bar; FileUtils chooses the folder icon
			// from the entry.
			case DIRECTORY:
				viewHolder.getSizeView().setVisibility(View.GONE);
				viewHolder.getTransferBar().setVisibility(View.GONE);
				FileUtils.setFolderIcon(getContext(), entry, viewHolder);
				break;
			}
		}
		return convertView;
	}
	
	/**
	 * Equals the number of checked rows because deselected positions are deleted, never kept as
	 * false.
	 */
	public int getSelectedCount() {
		return selectedPositions.size();
	}
	
	/**
	 * Walks the sparse array by index and maps each key back to the item now at that position; the
	 * valueAt check skips any false entry.
	 */
	public List<EntryItem> getSelectedItems() {
		List<EntryItem> selectedItems = Lists.newArrayListWithCapacity(selectedPositions.size());
		for(int i=0; i < selectedPositions.size(); i++) {
			if(selectedPositions.valueAt(i)) {
				selectedItems.add(super.getItem(selectedPositions.keyAt(i)));
			}
		}
		return selectedItems;
	}
	
	public void clearSelection() {
		selectedPositions.clear();
		selectionMode = false;
		notifyDataSetChanged();
	}

	/**
	 * Passes the opposite of the stored state, so the counters in setItemSelected move in step
	 * with the change; setItemSelected notifies again after updating.
	 */
	public void toggleSelection(int position) {
		notifyDataSetChanged();
		setItemSelected(position,!selectedPositions.get(position));
	}

	/**
	 * Does nothing for the placeholder. Selecting increments the counter for the entry type and
	 * stores true; deselecting decrements it and deletes the key. The counters change on every
	 * call, so callers pass the opposite of the current state, as toggleSelection does.
	 */
	public  void setItemSelected(int position, boolean setSelection) {
		EntryItem entryItem = getItem(position);
		if(entryItem==EntryItem.EMPTY) {
			return;  //the 'empty' placeholder item cannot be selected
		}
		
		final Entry entry = entryItem.getEntry();
		
		if(setSelection) {
			switch (entry.getType()) {
			case FILE:
				fileCount++;
				break;
			case DIRECTORY:
				directoryCount++;
				break;
			}
			selectedPositions.put(position, setSelection);
		} else {
			switch (entry.getType()) {
			case FILE:
				fileCount--;
				break;
			case DIRECTORY:
				directoryCount--;
				break;
			}
			selectedPositions.delete( position );
		}
		notifyDataSetChanged();
	}
	
	public EntryItem getItemAt(int position) {
		return super.getItem(position);
	}

	/**
	 * Copies the current items into a new list, so changing the returned list does not change the
	 * adapter.
	 */
	public List<EntryItem> getAllItems() {
		List<EntryItem> items = new ArrayList<>();
		for(int pos =0; pos<super.getCount(); pos++) {
			items.add(super.getItem(pos));
		}
		return items;
	}

	public void removeItem(EntryItem entry) {
		super.remove(entry);
	}
}
