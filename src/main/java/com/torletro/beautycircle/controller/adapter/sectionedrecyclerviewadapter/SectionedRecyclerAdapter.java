package com.torletro.beautycircle.controller.adapter.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import ycl.livecore.utility.sectionedrecyclerviewadapter.BaseSectionAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.Section;

/**
 * Sectioned adapter that supports the large item and EPG entry view types of
 * {@link VideoWallSection}, giving seven view types per section.
 */
public class SectionedRecyclerAdapter  extends BaseSectionAdapter{

    /**
     * Number of View types created for each section
     */
    public SectionedRecyclerAdapter() {
        // Offsets 0 to 6 are header, footer, loading, failed, item, large item and EPG entry; this
        // must match the cases in onCreateViewHolder.
        viewTypesPerSection = 7;
    }

    /**
     * This is called whenever the RecyclerView needs a new ViewHolder of the given type to represent
     * an item.
     *
     * The offset of the view type from a section's start position selects the header, footer,
     * loading, failed, item, large item or EPG entry holder of that section.
     *
     * @throws IllegalArgumentException if viewType doesn't match any view type produced by our
     * sections.
     * @see {@link #getItemViewType(int)}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null when no section's range contains viewType, which ends in
        // IllegalArgumentException.
        RecyclerView.ViewHolder holder = null;

        // each section owns viewTypesPerSection consecutive view types
        for (Map.Entry<String, Integer> entry : sectionStartPositions.entrySet()) {
            // The loop does not stop at a match, so if ranges overlapped, the last matching
            // section would build the holder.
            if (viewType >= entry.getValue() && viewType < entry.getValue() + viewTypesPerSection) {
                // A start position without a matching section gives null, and each case then
                // throws NullPointerException with its message.
                Section section = sections.get(entry.getKey());

                // viewType - current section's (startPosition + offset) to index state
                switch (viewType - entry.getValue()) {
                    case 0:
                        // viewType is "current section's start position" + 0,
                        // this is a header view type
                        Integer headerId = section != null ? section.getHeaderResId() : null;

                        if (headerId != null) {
                            holder = section.createHeaderHolder(LayoutInflater.from(
                                    parent.getContext()).inflate(headerId, parent, false));
                        } else {
                            throw new NullPointerException("Missing 'header' resource id");
                        }

                        break;
                    case 1:
                        // viewType is "current section's start position" + 1,
                        // this is a footer view type
                        Integer footerId = section != null ? section.getFooterResId() : null;

                        if (footerId != null) {
                            holder = section.createFooterHolder(LayoutInflater.from(
                                    parent.getContext()).inflate(footerId, parent, false));
                        } else {
                            throw new NullPointerException("Missing 'footer' resource id");
                        }
                        break;
                    case 2:
                        // viewType is "current section's start position" + 2,
                        // this is loading view type
                        Integer loadingId = section != null ? section.getLoadingResId() : null;

                        if (loadingId != null) {
                            holder = section.createLoadingHolder(LayoutInflater.from(
                                    parent.getContext()).inflate(loadingId, parent, false));
                        } else {
                            throw new NullPointerException("Missing 'loading state' resource id");
                        }
                        break;
                    case 3:
                        // viewType is "current section's start position" + 3,
                        // this is failed view type
                        Integer failedId = section != null ? section.getFailedResId() : null;

                        if (failedId != null) {
                            holder = section.createFailedHolder(LayoutInflater.from(
                                    parent.getContext()).inflate(failedId, parent, false));
                        } else {
                            throw new NullPointerException("Missing 'failed state' resource id");
                        }
                        break;
                    case 4:
                        // Offset 4, the type getItemViewType returns for plain data rows, is built
                        // from getItemResId and createItemHolder.
                        Integer failedItemId = section != null ? section.getItemResId() : null;

                        if (failedItemId != null) {
                            holder = section.createItemHolder(LayoutInflater.from(
                                    parent.getContext()).inflate(failedItemId, parent, false));
                        } else {
                            throw new NullPointerException("Missing 'failed Item state' resource id");
                        }
                        break;
                    case 5:
                        // viewType is "current section's start position" + 5,
                        // this is large item view type
                        Integer largeItemId = section != null ? ((VideoWallSection)section).getLargeItemType() : null;

                        if (largeItemId != null) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(largeItemId, parent, false);
                            holder = ((VideoWallSection)section).createLargeItemHolder(view);
                        } else {
                            throw new NullPointerException("Missing 'failed Large Item state' resource id");
                        }
                        break;
                    case 6:
                        // viewType is "current section's start position" + 6,
                        // this is epg item view type
                        Integer epgItemId = section != null ? ((VideoWallSection)section).getEpgEntryType() : null;

                        if (epgItemId != null) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(epgItemId, parent, false);
                            holder = ((VideoWallSection)section).createEpgEntryHolder(view);
                        } else {
                            throw new NullPointerException("Missing 'failed Epg state' resource id");
                        }
                        break;
                    default:
                        // Only reachable if viewTypesPerSection exceeds the seven cases, since the
                        // range check keeps the offset from 0 to 6.
                        throw new IllegalArgumentException("Invalid viewType");
                }
            }
        }

        if (holder != null) {
            return holder;
        }

        // Reached when no section's range contains viewType.
        throw new IllegalArgumentException("Invalid viewType, viewHolder is null");
    }

    /**
     * Returns the view type of the item at the given absolute position, as the section's start
     * view type plus offset 0 header, 1 footer, 2 loading, 3 failed, 4 item, 5 large item, 6 EPG entry.
     *
     * @throws IndexOutOfBoundsException if absolutePosition < 0 or absolutePosition >= the total
     * number of all items from all sections created by this adapter
     * @see {@link #onCreateViewHolder(ViewGroup, int)}
     */
    @Override
    public int getItemViewType(int absolutePosition) {
        // Positions used by earlier visible sections; hidden sections take none.
        int currentTotalCount = 0;

        for (Map.Entry<String, Section> entry: sections.entrySet()) {
            Section section = entry.getValue();

            if (!section.isVisible()) {
                continue;
            }

            // The count covers header and footer rows too. Example: a first section of 5 with both
            // has header 0, items 1 to 3, footer 4, and the next section starts at 5.
            int currentItemCount = section.getSectionItemsTotal();

            // absolute pos is between starting position and ending position
            if (absolutePosition >= currentTotalCount
                    && absolutePosition <= currentTotalCount + currentItemCount - 1) {
                int viewTypeStart = sectionStartPositions.get(entry.getKey());
                // The header is checked first, so a one-row section with both header and footer
                // reports a header.
                if (section.hasHeader() && absolutePosition == currentTotalCount) {
                    // header view type
                    return viewTypeStart;
                } else if (section.hasFooter() && absolutePosition == currentTotalCount + currentItemCount - 1) {
                    // footer view type
                    return viewTypeStart + 1;
                } else {
                    // While LOADING or FAILED, every row other than header and footer gets the
                    // single loading or failed type.
                    switch (section.getState()) {
                        case LOADING:
                            // loading view type
                            return viewTypeStart + 2;
                        case FAILED:
                            // failed view type
                            return viewTypeStart + 3;
                        case LOADED:
                        {
                            if (section instanceof VideoWallSection) {
                                // The section decides large and EPG rows by section-relative
                                // position; large is checked first, the same order as
                                // VideoWallSection.bindViewHolder.
                                int itemPosition = getSectionPosition(absolutePosition);
                                VideoWallSection videoWallSection = (VideoWallSection) section;
                                if (videoWallSection.isLargeItem(itemPosition)) {
                                    // large item view type
                                    return viewTypeStart + 5;
                                }
                                else if (videoWallSection.isEpgEntry(itemPosition)) {
                                    // Epg entry view type
                                    return viewTypeStart + 6;
                                }
                                else {
                                    // item(data) view type
                                    return viewTypeStart + 4;
                                }
                            }
                            else {
                                // item(data) view type
                                return viewTypeStart + 4;
                            }
                        }

                        default:
                            throw new IllegalStateException("Invalid state");
                    }
                }
            }

            currentTotalCount += currentItemCount;
        }

        // Thrown for negative positions and those at or past getItemCount().
        throw new IndexOutOfBoundsException("Invalid position");
    }

    /**
     * Binds the holder at the given absolute position, handing the section-relative
     * position of the item to the section that owns it.
     *
     * @throws IndexOutOfBoundsException if absolutePosition < 0 or absolutePosition >= the total
     * number of all items from all sections created by this adapter
     * @see {@link #onCreateViewHolder(ViewGroup, int)}
     * @see {@link #getItemViewType(int)}
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int absolutePosition) {
        int currentTotalCount = 0;

        for (Map.Entry<String, Section> entry: sections.entrySet()) {
            Section section = entry.getValue();

            if (!section.isVisible()) {
                continue;
            }

            int currentItemCount = section.getSectionItemsTotal();

            // absolute pos is between starting position and ending position
            if (absolutePosition >= currentTotalCount
                    && absolutePosition <= currentTotalCount + currentItemCount - 1) {
                if (section.hasHeader() && absolutePosition == currentTotalCount) {
                    // header: first position of the section
                    getSectionAt(absolutePosition).bindHeader(holder);
                } else if (section.hasFooter()
                        && absolutePosition == currentTotalCount + currentItemCount - 1) {
                    // footer: max position
                    getSectionAt(absolutePosition).bindFooter(holder);
                } else {
                    // regular Item positions
                    getSectionAt(absolutePosition).bindViewHolder(holder, getSectionPosition(absolutePosition));
                }
                // Only the first section that contains the position binds it.
                return;
            }

            currentTotalCount += currentItemCount;
        }

        throw new IndexOutOfBoundsException("Invalid position");
    }

    /**
     * Clears any running animation on the holder's view.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    /**
     * Returns the total item count of all visible sections.
     */
    @Override
    public int getItemCount() {
        // Skips hidden sections the same way getItemViewType and onBindViewHolder do, so positions
        // line up.
        int res = 0;

        for (Map.Entry<String, Section> entry: sections.entrySet()) {
            Section section = entry.getValue();

            if (section.isVisible()) {
                res += section.getSectionItemsTotal();
            }
        }

        return res;
    }
}
