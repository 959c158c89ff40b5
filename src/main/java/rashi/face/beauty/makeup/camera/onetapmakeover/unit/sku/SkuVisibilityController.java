/*
 * Shows or hides the contour and highlight seek bars depending on the current makeup sub-type and
 * the selected items. Each bar passed to the constructor gets a FeatureVisibilityRule.
 * applyToUnits asks every rule whether to hide its bar and sets the bar GONE or VISIBLE, while
 * setVisible forces all bars to one state. The rules test SKU matches through
 * KernelAccess.skuManager, using each item's mode, its GUID and the default pattern for that mode.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.view.View;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;

class SkuVisibilityController {

    /**
     * Holds zero to two rules, one per non-null bar given to the constructor, in
     * contour-then-highlight order.
     */
    private final List<FeatureVisibilityRule> units = new ArrayList<>(2);

    SkuVisibilityController(SeekBarUnit contourUnit, SeekBarUnit highlightUnit) {
        if (contourUnit != null) {
            units.add(new FeatureVisibilityRule(contourUnit) {
                @Override
                boolean matchesType(ItemSubType type, SkuUnit2.ItemHolder<?>... holders) {
                    for (SkuUnit2.ItemHolder<?> holder : holders) {
                        if (holder instanceof SkuUnit2.Palette) {
                            SkuUnit2.Palette palette = (SkuUnit2.Palette) holder;
                            // Evaluates as (single colour and sub-type CONTOUR) or a SKU match,
                            // checked only on the first Palette holder; with no Palette the bar
                            // stays visible. For example, a one-colour palette under HIGHLIGHT
                            // still hides the contour bar when its SKU matches.
                            return (((YMKPrimitiveData.ColorDescriptor) palette.getData()).getColorCount() == 1 || palette.getColors().size() == 1) &&
                                    type == ItemSubType.CONTOUR || matchesItem(palette);
                        }
                    }
                    return false;
                }

                @Override
                boolean matchesItem(SkuUnit2.ItemHolder<?> item) {
                    return KernelAccess.skuManager.hasSkuMatch(item.getMode(), item.getGuid(), SkuUnit2.defaultPattern(item.getMode()));
                }
            });
        }
        if (highlightUnit != null) {
            units.add(new FeatureVisibilityRule(highlightUnit) {
                @Override
                boolean matchesType(ItemSubType type, SkuUnit2.ItemHolder<?>... holders) {
                    for (SkuUnit2.ItemHolder<?> holder : holders) {
                        if (holder instanceof SkuUnit2.Palette) {
                            SkuUnit2.Palette palette = (SkuUnit2.Palette) holder;
                            // Same shape as the contour rule, but the SKU test here uses the plain
                            // SKU match rather than the highlight-specific one in matchesItem.
                            return (((YMKPrimitiveData.ColorDescriptor) palette.getData()).getColorCount() == 1 || palette.getColors().size() == 1) &&
                                    type == ItemSubType.HIGHLIGHT || matchesBrandItem(palette);
                        }
                    }
                    return false;
                }

                @Override
                boolean matchesItem(SkuUnit2.ItemHolder<?> item) {
                    // Reached only through shouldHide, for sub-types other than CONTOUR and
                    // HIGHLIGHT.
                    return KernelAccess.skuManager.hasHighlightSkuMatch(item.getMode(), item.getGuid(), SkuUnit2.defaultPattern(item.getMode()));
                }

                boolean matchesBrandItem(SkuUnit2.ItemHolder<?> item) {
                    return KernelAccess.skuManager.hasSkuMatch(item.getMode(), item.getGuid(), SkuUnit2.defaultPattern(item.getMode()));
                }
            });
        }
    }

    void applyToUnits(ItemSubType type, SkuUnit2.ItemHolder<?>... holders) {
        for (FeatureVisibilityRule unit : units) {
            unit.applyVisibility(type, holders);
        }
    }

    void setVisible(boolean isVisible) {
        for (FeatureVisibilityRule unit : units) {
            unit.setVisible(isVisible);
        }
    }

    private static abstract class FeatureVisibilityRule {

        private final SeekBarUnit unit;

        FeatureVisibilityRule(SeekBarUnit unit) {
            this.unit = unit;
        }

        void applyVisibility(ItemSubType type, SkuUnit2.ItemHolder<?>... holders) {
            setVisible(!shouldHide(type, holders));
        }

        void setVisible(boolean isVisible) {
            unit.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        private boolean shouldHide(ItemSubType type, SkuUnit2.ItemHolder<?>... holders) {
            // Contour and highlight sub-types defer entirely to matchesType. Any other sub-type
            // hides the bar as soon as one holder has a SKU and matches, and an empty holder list
            // keeps the bar visible.
            if (type == ItemSubType.CONTOUR || type == ItemSubType.HIGHLIGHT) {
                return matchesType(type, holders);
            }

            for (SkuUnit2.ItemHolder<?> holder : holders) {
                if (holder.getSku() != null && matchesItem(holder)) {
                    return true;
                }
            }
            return false;
        }

        abstract boolean matchesType(ItemSubType type, SkuUnit2.ItemHolder<?>... holders);

        abstract boolean matchesItem(SkuUnit2.ItemHolder<?> item);
    }
}
