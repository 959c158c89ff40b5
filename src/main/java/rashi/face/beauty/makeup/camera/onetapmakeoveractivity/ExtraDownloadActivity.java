/*
 * Shows one makeup category's downloadable items and lets the user download one item or the whole
 * category. onCreate resolves the category from intent extras or a link. It then queries the
 * category's batches, turns each non-empty batch into one metadata query, and builds one row of
 * cells per batch on the main thread. The cells list is shared: showItems fills it in order,
 * getItem reads it by index, and the "Download all" callback updates the tags of cells with a
 * matching item id. The detail holder's download listener goes to both the adapter callback and
 * every cell.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadGridItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadGridItemView;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadItemTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadItemUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadLooksViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.ExtrasCategoryDownloadHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.ExtrasCategoryExpandableListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

/**
 * The extra-download page of one category, opened from a panel's "more" item or a category link
 * (ymk://extra/<category type>?categoryId=...). The opener names the category
 * (KEY_EXTRA_DOWNLOAD_CATEGORY_ID / _TYPE), its title (_NAME) and whether back goes to the
 * launcher (_BACK_TO_MAIN) instead of returning to the opener. The page lists the category's
 * items (a cell each, in a row per subcategory); a tapped item shows its detail, whose button
 * downloads it (or retries a failed download, or uses a downloaded one); "Download all" downloads
 * every item of the category.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity implements DownloadItemUtility.DownloadHost {
    private CategoryType categoryType;
    private long categoryId;
    private DownloadLooksViewHolder detail;
    /**
     * Filled only by showItems, so it stays empty until the item query answers. A cell's tag
     * position equals its index here, which is what getItem relies on.
     */
    private final List<DownloadGridItem> cells = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download);
        final Intent intent = getIntent();
        final Uri link = intent.getData();
        categoryType = (CategoryType) intent.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE");
        if (categoryType == null && link != null && !link.getPathSegments().isEmpty()) {
            try {
                // valueOf is case-sensitive and throws on any name that is not a CategoryType
                // constant. The page then finishes before any view is bound.
                categoryType = CategoryType.valueOf(link.getPathSegments().get(0));
            } catch (IllegalArgumentException e) {
                Log.e("ExtraDownloadActivity", "unknown category type", e);
                finish();
                return;
            }
        }
        final String linkedId = link != null ? link.getQueryParameter("categoryId") : null;
        // The id extra comes first, then the link's categoryId, then the type's default id. For
        // example, with no extra and a link of ?categoryId=12, the id is 12. The fallback argument
        // is evaluated even when the extra exists, so a linked value is always parsed as a decimal
        // long.
        categoryId = intent.getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID",
                TextUtils.isEmpty(linkedId) ? CategoryType.getId(categoryType) : Long.parseLong(linkedId));
        final String name = intent.getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME");
        ((TextView) findViewById(R.id.extra_download_title)).setText(name != null ? name : getString(R.string.makeup_mode_looks));

        // The holder wraps the large-thumbnail dialog. Its single download listener is shared by
        // the adapter callback and every cell, so all downloads report to the same detail view.
        detail = new DownloadLooksViewHolder(this, findViewById(R.id.extraLargeThumbDialog));
        final ExtrasCategoryExpandableListAdapter.CallbackHolder callback = new ExtrasCategoryExpandableListAdapter.CallbackHolder();
        callback.setCallback(detail.getDownloadListener());
        final DownloadItemUtility items = new DownloadItemUtility(this, Globals.ActivityType.ExtraDownloadCategory,
                MakeupItemTreeManager.DisplayMakeupType.All, callback);
        // The subscription is handed to addDisposable rather than kept here.
        addDisposable(items.queryCategoryItems(categoryId)
                .flatMap(batches -> {
                    final List<Single<List<MakeupItemMetadata>>> rows = new ArrayList<>();
                    for (DownloadItemUtility.DownloadBatch batch : batches) {
                        final List<MakeupItemTreeManager.ChildItem> children = new ArrayList<>();
                        for (DownloadItemUtility.DownloadEntry entry : batch.entries) {
                            children.add(entry.childItem);
                        }
                        // An empty batch gets no query and so no row. Single.concat subscribes to
                        // the queries one after another, so the rows keep batch order. For
                        // example, batches of 3, 0 and 2 entries yield two rows, of 3 and 2 items.
                        if (!children.isEmpty()) {
                            rows.add(items.queryMetadata(children));
                        }
                    }
                    return Single.concat(rows).toList();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItems, error -> Log.e("ExtraDownloadActivity", "queryCategoryItems", error)));

        // Each tap creates a fresh helper and a fresh CellStates. Every tap's download is added as
        // its own disposable.
        findViewById(R.id.extra_download_all).setOnClickListener(v -> addDisposable(
                new ExtrasCategoryDownloadHelper(this, categoryType, new CellStates()).startDownload()));
    }

    /** A row a subcategory: a cell each item, its title the item's name; a tap shows its detail. */
    private void showItems(List<List<MakeupItemMetadata>> rows) {
        final LinearLayout list = findViewById(R.id.extra_download_items);
        for (List<MakeupItemMetadata> row : rows) {
            final LinearLayout cellsRow = new LinearLayout(this);
            for (final MakeupItemMetadata metadata : row) {
                final DownloadGridItem cell = new DownloadGridItem(this);
                cell.setMetadata(metadata);
                cell.setDownloadListener(detail.getDownloadListener());
                final DownloadItemTag tag = new DownloadItemTag();
                // This is a running index across all rows, read before the add. With rows of 3 and
                // 2 items, the second row's cells get positions 3 and 4.
                tag.setPosition(cells.size());
                tag.setTemplateId(metadata.getId());
                // Every cell starts as CanDownload. In this class, only CellStates changes the tag
                // afterwards.
                tag.setState(DownloadGridItem.DownloadState.CanDownload);
                cell.setTag(tag);
                final DownloadGridItemView view = new DownloadGridItemView(this, DownloadGridItem.LayoutType.LOOK);
                view.setTitle(metadata.getName());
                cell.addView(view);
                cell.setOnClickListener(v -> detail.bind(metadata, cell, MakeupItemTreeManager.DisplayMakeupType.All));
                // A zero width with weight 1 splits the row's width evenly among its cells.
                cellsRow.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                cells.add(cell);
            }
            list.addView(cellsRow);
        }
    }

    /** What "Download all" tells: the state of the item's cell. */
    private final class CellStates implements DownloadItemUtility.DownloadCallback {
        /**
         * Progress is ignored. Only the final outcome is written to the cell tags.
         */
        @Override
        public void onDownloadProgress(MakeupItemMetadata meta, double progress) {
        }

        @Override
        public void onDownloadComplete(MakeupItemMetadata metadata) {
            setState(metadata, DownloadGridItem.DownloadState.Downloaded);
        }

        @Override
        public void onDownloadFailed(MakeupItemMetadata metadata, Throwable throwable) {
            setState(metadata, DownloadGridItem.DownloadState.Error);
        }

        private void setState(MakeupItemMetadata metadata, DownloadGridItem.DownloadState state) {
            for (DownloadGridItem cell : cells) {
                // Cells are matched by item id, not by object, so every cell that holds the same
                // item gets the new state.
                if (cell.getMetadata().getId() == metadata.getId()) {
                    ((DownloadItemTag) cell.getTag()).setState(state);
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public long getCategoryId() {
        return categoryId;
    }

    @Override
    public CategoryType getCategoryType() {
        return categoryType;
    }

    @Override
    public MakeupItemMetadata getItem(int index) {
        // The index must lie within cells. Before showItems has run, the list is empty and any
        // index throws.
        return cells.get(index).getMetadata();
    }

    @Override
    public void handleBackPress() {
        // With the flag set, the launcher is started and this page finishes, so it is not left
        // underneath. Without the flag, the default back handling applies.
        if (getIntent().getBooleanExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false)) {
            ActivityHelper.startLauncher(this);
            finish();
            return;
        }
        super.handleBackPress();
    }
}
