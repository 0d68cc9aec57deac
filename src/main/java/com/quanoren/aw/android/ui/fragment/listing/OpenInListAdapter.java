/*
 * Lists directory entries, drawing writable directories and all other entries from two different
 * layouts. getItemViewType picks the layout through isWritableDirectory. getView inflates the
 * matching layout once, caches the icon, title and progress bar in an EntryViewHolder, and fills
 * them for each position. The EntryItem.EMPTY placeholder shows only the progress bar.
 */
package com.quanoren.aw.android.ui.fragment.listing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.EntryViewHolder;
import com.quanoren.aw.android.util.AccessMode;
import com.quanoren.aw.android.util.AccessUtils;
import com.quanoren.aw.android.util.FileIconResolver;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;
import java.util.Set;

public class OpenInListAdapter extends ArrayAdapter<EntryItem>  {
	
	private AppCompatActivity activity;
	private final FileIconResolver iconResolver;

	public OpenInListAdapter(AppCompatActivity activity, int resource, List<EntryItem> entryList) {
		super(activity, resource, entryList);
		this.activity = activity;
		this.iconResolver = new FileIconResolver(activity);
	}

	/**
	 * Must match the number of values getItemViewType returns, so the list recycles rows only into
	 * views of the same layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// 0: writable directory, 1: any other entry (transparent row)
	@Override
	public int getItemViewType(int position) {
		EntryItem entryItem = getItemAt(position);
		if (!isWritableDirectory(entryItem.getEntry())) {
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntryViewHolder viewHolder;
		// Recycling is per view type, so a convertView arriving here was inflated from the layout
		// for this type; both layouts carry an EntryViewHolder tag.
		int type = getItemViewType(position);
		if (convertView == null) {
			viewHolder = new EntryViewHolder();
			switch (type) {
			case 0:
				convertView = activity.getLayoutInflater().inflate(R.layout.openin_directory_listitemsview, null);
				break;
			case 1:
				convertView = activity.getLayoutInflater().inflate(R.layout.openin_directory_listitemsview_transparent, null);
				break;
			}
			viewHolder.setIconView((ImageView) convertView.findViewById(R.id.fileicon));
			viewHolder.setTitleView((TextView) convertView.findViewById(R.id.filename));
			viewHolder.setProgressBar((ProgressBar) convertView.findViewById(R.id.listProgress));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (EntryViewHolder) convertView.getTag();
		}
		
		EntryItem entryItem = getItem(position);
		final Entry entry = entryItem.getEntry();

		if (entryItem == EntryItem.EMPTY) {
			viewHolder.getTitleView().setVisibility(View.GONE);
			viewHolder.getIconView().setVisibility(View.GONE);
			viewHolder.getProgressBar().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getTitleView().setVisibility(View.VISIBLE);
			viewHolder.getIconView().setVisibility(View.VISIBLE);
			viewHolder.getProgressBar().setVisibility(View.GONE);
			// Shows the full entry name as stored, whereas DirectoryListAdapter trims it with
			// PathUtils.getFileName.
			viewHolder.getTitleView().setText(entry.getName());

			// Directories get their icon from FileUtils based on the entry; files get one resolved
			// from the name.
			if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
				FileUtils.setFolderIcon(activity , entry, viewHolder);
			} else {
				viewHolder.getIconView().setImageResource(iconResolver.getFileIconResId(entry.getName()));
			}
		}
		return convertView;
	}
	
	public EntryItem getItemAt(int pos) {
		return super.getItem(pos);
	}

	/**
	 * True only for DIRECTORY entries whose access value, decoded by AccessUtils.getAccessModes,
	 * contains WRITE. Read-only directories and all files return false and get the transparent
	 * layout.
	 */
	private boolean isWritableDirectory(Entry entry) {
		if (Entry.EntryType.DIRECTORY.equals(entry.getType())) {
			Set<AccessMode> dirAccess = AccessUtils.getAccessModes(entry.getAccess());
			if (dirAccess.contains(AccessMode.WRITE)) {
				return true;
			}
		}
		return false;
	}
}
