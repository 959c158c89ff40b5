/*
 * Combines a skin tone report with an optional quality check, giving colors with full alpha and a
 * validity flag.
 */
package com.pf.makeupcam.camera;

import keep.annotation.KeepClass;
import keep.annotation.KeepPublicMembers;

/**
 * @hide
 */
@KeepClass
@KeepPublicMembers
public class ShadeAnalysisData {
    private final SkinToneReport report;
    private final ShadeFinderQualityCheck qualityCheck;

    public ShadeAnalysisData(SkinToneReport report, ShadeFinderQualityCheck qualityCheck) {
        this.report = report;
        this.qualityCheck = qualityCheck;
    }

    public int getSkinColor() {
        // OR with 0xFF000000 forces full alpha; for example, 0x00C08060 becomes 0xFFC08060.
        return report.skin_color | 0xFF000000;
    }

    public int getPantoneColor() {
        return report.pantone_color | 0xFF000000;
    }

    public boolean isValid() {
        // A null qualityCheck counts as passing, but the report must still have a report_id of at
        // least 6.
        return (qualityCheck == null || qualityCheck.isValid())
                && report.report_id >= 6;
    }
}
