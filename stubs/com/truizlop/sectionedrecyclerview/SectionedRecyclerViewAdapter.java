// Stand-in for truizlop's SectionedRecyclerView library, which is on no package registry: an
// adapter that lays out sections, each as a header, its items and an optional footer. It keeps an
// index from adapter positions to (section, row) and rebuilds it on every data change.
package com.truizlop.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    // For each adapter position: its section, its row within the section (items only) and its
    // kind (TYPE_SECTION_HEADER, TYPE_SECTION_FOOTER or TYPE_ITEM).
    private int[] sectionAt = new int[0];
    private int[] rowAt = new int[0];
    private int[] kindAt = new int[0];
    private boolean indexValid;

    public SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setupIndices();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                setupIndices();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                setupIndices();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        setupIndices();
    }

    private void setupIndices() {
        int sections = getSectionCount();
        int count = 0;
        for (int s = 0; s < sections; s++) {
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sectionAt = new int[count];
        rowAt = new int[count];
        kindAt = new int[count];
        int p = 0;
        for (int s = 0; s < sections; s++) {
            p = put(p, s, 0, TYPE_SECTION_HEADER);
            int items = getItemCountForSection(s);
            for (int i = 0; i < items; i++) {
                p = put(p, s, i, TYPE_ITEM);
            }
            if (hasFooterInSection(s)) {
                p = put(p, s, 0, TYPE_SECTION_FOOTER);
            }
        }
        indexValid = true;
    }

    private int put(int position, int section, int row, int kind) {
        sectionAt[position] = section;
        rowAt[position] = row;
        kindAt[position] = kind;
        return position + 1;
    }

    private void ensureIndices() {
        if (!indexValid) {
            setupIndices();
        }
    }

    @Override
    public int getItemCount() {
        ensureIndices();
        return kindAt.length;
    }

    @Override
    public int getItemViewType(int position) {
        ensureIndices();
        int kind = kindAt[position];
        return kind == TYPE_ITEM ? getSectionItemViewType(sectionAt[position], rowAt[position]) : kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        }
        if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ensureIndices();
        int section = sectionAt[position];
        switch (kindAt[position]) {
            case TYPE_SECTION_HEADER:
                onBindSectionHeaderViewHolder((H) holder, section);
                break;
            case TYPE_SECTION_FOOTER:
                onBindSectionFooterViewHolder((F) holder, section);
                break;
            default:
                onBindItemViewHolder((VH) holder, section, rowAt[position]);
                break;
        }
    }

    // The view type of an item row; any value other than -1 and -2, and TYPE_ITEM unless
    // overridden. onCreateItemViewHolder receives it.
    protected int getSectionItemViewType(int section, int position) {
        return TYPE_ITEM;
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);
}
