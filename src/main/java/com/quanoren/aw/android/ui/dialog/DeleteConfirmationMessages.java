/*
 * Picks and formats the confirmation text for deleting a list of entries, from counts of files and
 * folders and the name of the first entry of each type.
 */
package com.quanoren.aw.android.ui.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.List;

/**
 * Helper for providing text for the various delete confirmation messages
 */
public class DeleteConfirmationMessages {
    /**
     * Returns null for an empty list, or when no entry is a FILE or DIRECTORY, since other types
     * are neither counted nor named. The favorite flag changes only the wording of file-only
     * messages.
     */
    public static String buildDeleteMessage(AppCompatActivity activity, List<EntryItem> items, @SuppressWarnings("SameParameterValue") boolean favorite) {
        String message = null;
        if (items.size() > 0) {
            String fileName = "";
            int countFile = 0;
            String folderName = "";
            int countFolder = 0;
            for (EntryItem item : items) {
                Entry entry = item.getEntry();
                switch (entry.getType()) {
                    case FILE:
                        countFile++;
                        // Only the first file's name is kept, reduced by PathUtils.getFileName.
                        // Folder names are kept as given.
                        if (countFile == 1) {
                            fileName = PathUtils.getFileName(entry.getName());
                        }
                        break;
                    case DIRECTORY:
                        countFolder++;
                        if (countFolder == 1) {
                            folderName = entry.getName();
                        }
                        break;
                }
            }

            // Mixed cases always pass the folder count first and the file count second, and every
            // combination reaches one branch. For example, 3 files and 1 folder give the
            // single-folder-multiple-files text with arguments 1 and 3. 1 file and 2 folders give
            // multiple-folders-single-file.
            if (countFile >= 1 && countFolder >= 1) {
                if (countFile > 1 && countFolder > 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_multipleFoldersMultipleFiles), countFolder, countFile);
                } else if (countFile == 1 && countFolder == 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_singleFolderSingleFile), countFolder, countFile);
                } else if (countFile >= 1 && countFolder == 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_singleFolderMultipleFiles), countFolder, countFile);
                } else if (countFile == 1 && countFolder >= 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_multipleFoldersSingleFile), countFolder, countFile);
                }
            } else if (countFile > 1 || countFolder > 1) {
                if (countFile > 1) {
                    if (favorite) {
                        message = String.format(activity.getString(R.string.deleteConfirmation_multipleFilesUnfavorite), countFile);
                    } else {
                        message = String.format(activity.getString(R.string.deleteConfirmation_multipleFiles), countFile);
                    }
                } else if (countFolder > 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_multipleFolders), countFolder);
                }
            } else if (countFile == 1 || countFolder == 1) {
                if (countFile == 1) {
                    if (favorite) {
                        message = String.format(activity.getString(R.string.deleteConfirmation_singleFileUnfavorite), fileName);
                    } else {
                        message = String.format(activity.getString(R.string.deleteConfirmation_singleFile), fileName);
                    }
                } else if (countFolder == 1) {
                    message = String.format(activity.getString(R.string.deleteConfirmation_singleFolder), folderName);
                }
            }
        }
        return message;
    }
}
