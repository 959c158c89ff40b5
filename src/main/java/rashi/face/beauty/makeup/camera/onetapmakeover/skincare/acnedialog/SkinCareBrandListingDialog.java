package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.BrandCount;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrand;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrandCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinDiaryBrandListingAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import ui.dialogs.BaseDialog;

/**
 * The skin diary's brand picker: the score's brands as a column of brand icons that starts at the
 * height of the diary's brand icon (windowY), the selected brand marked. Each brand shown and each
 * brand tapped is counted into the diary's maps; a tap picks that brand and closes the picker.
 */
public class SkinCareBrandListingDialog extends BaseDialog {

    public interface OnBrandSelectedListener {
        /** picked: the user chose the brand (not only previewed it). */
        void onBrandSelected(SkinCareBrand brand, boolean picked);
    }

    private final Activity activity;
    private final List<SkinCareBrand> brands;
    private final SkinCareBrand selectedBrand;
    private final SkinCareDaily.Score score;
    private final int windowY;
    private final Map<String, BrandCount> shownBrands;
    private final Map<String, BrandCount> clickedBrands;
    private final OnBrandSelectedListener listener;

    public SkinCareBrandListingDialog(Activity activity, List<SkinCareBrand> brands, SkinCareBrand selectedBrand,
                                      SkinCareBrandCenter brandCenter, SkinCareDaily.Score score,
                                      SkinCareDaily.SkinRecord record, int windowY,
                                      Map<String, BrandCount> shownBrands, Map<String, BrandCount> clickedBrands,
                                      OnBrandSelectedListener listener) {
        super(activity, R.layout.dialog_skin_care_brand_listing);
        this.activity = activity;
        this.brands = brands;
        this.selectedBrand = selectedBrand;
        this.score = score;
        this.windowY = windowY;
        this.shownBrands = shownBrands;
        this.clickedBrands = clickedBrands;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView brandList = findViewById(R.id.brandList);
        brandList.setLayoutManager(new LinearLayoutManager(activity));
        final SkinDiaryBrandListingAdapter adapter = new SkinDiaryBrandListingAdapter(activity, brands,
                new SkinDiaryBrandListingAdapter.LayoutMetrics(windowY, 0, 0), score);
        // Brand rows follow the top spacer row.
        final SelectableAdapter.Trigger pick = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder origin) {
                final int position = origin.getAdapterPosition();
                final SkinDiaryBrandListingAdapter.ListItem item = adapter.getItem(position);
                if (item.getScore() == null) {
                    return false;
                }
                BrandCount.increment(clickedBrands, item.getBrand());
                adapter.selectSingle(position);
                listener.onBrandSelected(item.getBrand(), true);
                dismiss();
                return true;
            }
        };
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.setClickListener(i, pick);
        }
        final int selected = brands.indexOf(selectedBrand);
        if (selected >= 0) {
            adapter.selectSingle(selected + 1);
        }
        brandList.setAdapter(adapter);
        for (SkinCareBrand brand : brands) {
            BrandCount.increment(shownBrands, brand);
        }
    }

    /** The brands shown in the picker, counted per brand id. */
    public Map<String, BrandCount> getSelectedBrandProducts() {
        return shownBrands;
    }

    /** The brands tapped in the picker, counted per brand id. */
    public Map<String, BrandCount> getMarkedBrandProducts() {
        return clickedBrands;
    }
}
