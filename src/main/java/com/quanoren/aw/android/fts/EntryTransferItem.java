/*
 * Adapts an EntryItem to a transfer item. Size, unique id and parent id come from its entry, and
 * the name is the entry's path resolved against basePath by PathUtils. Both fields are final, so
 * the values follow only the wrapped entry.
 */
package com.quanoren.aw.android.fts;

import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.commons.util.PathUtils;

public class EntryTransferItem extends BaseTransferItem {

    private final EntryItem bean;
    private final String basePath;

    public EntryTransferItem(String basePath, EntryItem entryItem) {
        this.basePath = basePath;
        this.bean = entryItem;
    }

    @Override
    public String getName() {
        return PathUtils.resolveEntryPath(basePath, bean.getEntry());
    }

    @Override
    public long getSize() {
        return bean.getEntry().getSize();
    }

    @Override
    public String getUniqueId() {
        return bean.getEntry().getUniqueId();
    }

    @Override
    public String getParentId() {
        return bean.getEntry().getParentUniqueId();
    }

    public EntryItem getBean() {
        return bean;
    }
}
