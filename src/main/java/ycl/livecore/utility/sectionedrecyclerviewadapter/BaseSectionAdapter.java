/*
 * Maps flat RecyclerView positions onto the visible sections, in insertion order, and back again.
 * getItemViewType walks the visible sections, adding up each one's row total until the position
 * falls inside one. It then returns that section's view-type base plus a header, footer or state
 * offset. onCreateViewHolder reverses a view type into a section and an offset and inflates the
 * matching layout, and onBindViewHolder finds the section and its start again before handing the
 * bind to it. No positions are cached: every call reads visibility, state and counts anew.
 */
package ycl.livecore.utility.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A RecyclerView adapter made of sections, in the order they were added. Each section has its own
 * run of viewTypesPerSection view types, starting at its start position: header, footer, loading,
 * failed, item.
 */
public class BaseSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Offsets inside each section's block of view types; onCreateViewHolder switches on the same
     * values. For example, the third section added gets base 10, so its failed row has view type
     * 13.
     */
    private static final int HEADER = 0;
    private static final int FOOTER = 1;
    private static final int LOADING = 2;
    private static final int FAILED = 3;
    private static final int ITEM = 4;

    /**
     * Default holder for header, footer, loading and failed rows that need no view lookups.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The LinkedHashMap's insertion order is the order in which the sections' rows appear.
     */
    protected final Map<String, Section> sections = new LinkedHashMap<>();
    /**
     * View-type base of each tag, fixed when the section is added and not shifted when a section
     * before it is hidden, so its view types stay the same.
     */
    protected final Map<String, Integer> sectionStartPositions = new LinkedHashMap<>();
    /**
     * Read both when bases are handed out and when onCreateViewHolder decodes a view type; that
     * decode treats every offset up to ITEM as lying below this stride.
     */
    protected int viewTypesPerSection = 5;
    private int viewTypeCount;

    /**
     * Adding an existing tag again replaces the section but keeps the tag's place in the order,
     * gives it a new base and leaves the old block of view types unused.
     */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionStartPositions.put(tag, viewTypeCount);
        viewTypeCount += viewTypesPerSection;
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    /**
     * Hidden sections add nothing; a loading or failed section counts one content row plus its
     * header and footer.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    /**
     * Example: A is visible with a header and 3 items (4 rows, base 0), and B is LOADING with a
     * footer (2 rows, base 5). Position 5 passes A, starts B at 4, and equals 4+2-1, so it returns
     * 5+FOOTER=6. Position 4 returns 5+LOADING=7.
     */
    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) {
                continue;
            }
            int count = section.getSectionItemsTotal();
            if (position < start + count) {
                int base = sectionStartPositions.get(entry.getKey());
                // The header test runs before the footer test. With both present and no items, the
                // two rows still sit at distinct positions.
                if (section.hasHeader() && position == start) {
                    return base + HEADER;
                }
                if (section.hasFooter() && position == start + count - 1) {
                    return base + FOOTER;
                }
                // Outside LOADED there is exactly one content row, so the state alone picks its
                // type.
                switch (section.getState()) {
                    case LOADING:
                        return base + LOADING;
                    case FAILED:
                        return base + FAILED;
                    default:
                        return base + ITEM;
                }
            }
            start += count;
        }
        // Reached only for positions at or past the total of the visible rows.
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Linear scan for the block that holds viewType. Example: with bases 0 and 5, viewType 7
        // gives offset 7 (skipped) and then 2, which is LOADING in the second section.
        for (Map.Entry<String, Integer> entry : sectionStartPositions.entrySet()) {
            int offset = viewType - entry.getValue();
            if (offset < 0 || offset >= viewTypesPerSection) {
                continue;
            }
            Section section = sections.get(entry.getKey());
            switch (offset) {
                case HEADER:
                    // inflate throws if this section has no layout id for the row kind.
                    return section.createHeaderHolder(inflate(parent, section.getHeaderResId()));
                case FOOTER:
                    return section.createFooterHolder(inflate(parent, section.getFooterResId()));
                case LOADING:
                    return section.createLoadingHolder(inflate(parent, section.getLoadingResId()));
                case FAILED:
                    return section.createFailedHolder(inflate(parent, section.getFailedResId()));
                default:
                    return section.createItemHolder(inflate(parent, section.getItemResId()));
            }
        }
        throw new IllegalArgumentException("Invalid viewType " + viewType);
    }

    /**
     * Must classify header and footer rows the same way getItemViewType did, so the holder matches
     * the row. Loading and failed rows fall through to bindViewHolder, which skips them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionAt(position);
        int start = getSectionStart(section);
        if (section.hasHeader() && position == start) {
            section.bindHeader(holder);
        } else if (section.hasFooter() && position == start + section.getSectionItemsTotal() - 1) {
            section.bindFooter(holder);
        } else {
            // For a loading or failed row this index is 0, its only content row.
            section.bindViewHolder(holder, getSectionPosition(position));
        }
    }

    /**
     * The visible section that holds the row at position.
     */
    public Section getSectionAt(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) {
                continue;
            }
            if (position < start + section.getSectionItemsTotal()) {
                return section;
            }
            start += section.getSectionItemsTotal();
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The index among its section's items of the row at position.
     */
    public int getSectionPosition(int position) {
        Section section = getSectionAt(position);
        // Example: a section with a header that starts at 4 maps position 6 to 6-4-1=1.
        return position - getSectionStart(section) - (section.hasHeader() ? 1 : 0);
    }

    /**
     * Start of target among the visible rows; hidden sections before it add nothing. A section not
     * in this adapter throws.
     */
    private int getSectionStart(Section target) {
        int start = 0;
        for (Section section : sections.values()) {
            if (section == target) {
                return start;
            }
            if (section.isVisible()) {
                start += section.getSectionItemsTotal();
            }
        }
        throw new IllegalArgumentException("Not a section of this adapter");
    }

    /**
     * Fails with a message when the id is null, before unboxing it. attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    private static View inflate(ViewGroup parent, Integer layoutResId) {
        if (layoutResId == null) {
            throw new NullPointerException("Missing resource id");
        }
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }
}
