/*
 * Groups the data types of skin analysis. These are a listener for face check results and analysis
 * reports, a report of per-feature scores and validity flags, a face check result holding quality
 * codes, and chainable analysis parameters. All three data classes are Serializable with a fixed
 * serialVersionUID.
 */
package com.pf.makeupcam.camera;

import java.io.Serializable;

public class SkinCare {
    /**
     * Receives face check results and skin analysis reports through two separate callbacks.
     */
    public interface ResultListener {
        /**
         * @param aList face check result.
         */
        void onCheckResult(SkinCareCheckResult aList);

        /**
         * @param skin_analysis_report skin analysis report data
         */
        void onReport(SkinAnalysisReport skin_analysis_report);
    }

    /**
     * Information on a skin analysis result.
     */
    public static class SkinAnalysisReport implements Serializable {
        /**
         * Fixed rather than computed, so edits that keep the fields compatible do not change the
         * serialized class identifier.
         */
        private static final long serialVersionUID = 1L;
        public int skin_age;
        public float dark_circle_score;
        public float spot_score;
        public float wrinkle_score;
        public float texture_score;
        public float faceme_age;
        public double report_time;
        public int report_id;
        public int total_score;
        public int predicted_age;

        public boolean is_need_update_wrinkle_texture;
        public boolean is_need_update_live_texture;
        public boolean is_dark_circle_score_valid;
        public boolean is_spot_score_valid;
        public boolean is_wrinkle_score_valid;
        public boolean is_texture_score_valid;

        public int dark_circle_report;
        public int spot_report;
        public int wrinkle_report;
        public int texture_report;
    }

    /**
     * Information on a face check result.
     */
    public static class SkinCareCheckResult implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A code of zero means invalid; ShadeFinderQualityCheck maps these codes to quality levels
         * and warnings.
         */
        public int m_face_area_quality; //invalid (0), too small (1), bad (2), good (3)
        public int m_face_frontal_quality; //invalid (0), angle too large (1), good (2)
        public int m_lighting_quality;   //invalid (0), too dark (1), ok (2), good (3), bad (4)
        public int m_naked_eye_quality;  //invalid (0)
        public boolean m_is_face_detected;

        public SkinCareCheckResult() {
        }

        /**
         * Copies all five primitive fields, so later changes to src do not affect the copy.
         */
        public SkinCareCheckResult(SkinCareCheckResult src) {
            m_face_area_quality = src.m_face_area_quality;
            m_face_frontal_quality = src.m_face_frontal_quality;
            m_lighting_quality = src.m_lighting_quality;
            m_naked_eye_quality = src.m_naked_eye_quality;
            m_is_face_detected = src.m_is_face_detected;
        }
    }

    /**
     * Every flag defaults to false, and each setter returns this so calls chain, for example
     * createDefault().setLiveMode(true).setShowSpot(true).
     */
    public static class SkinAnalysisParameters implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean is_live_mode = false;
        public boolean is_show_wrinkle = false;
        public boolean is_show_spot = false;
        public boolean is_show_texture = false;
        public boolean is_show_dark_circle = false;

        public static SkinAnalysisParameters createDefault() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters setLiveMode(boolean b) {
            this.is_live_mode = b;
            return this;
        }

        public SkinAnalysisParameters setShowWrinkle(boolean b) {
            this.is_show_wrinkle = b;
            return this;
        }

        public SkinAnalysisParameters setShowSpot(boolean b) {
            this.is_show_spot = b;
            return this;
        }

        public SkinAnalysisParameters setShowTexture(boolean b) {
            this.is_show_texture = b;
            return this;
        }

        public SkinAnalysisParameters setShowDarkCircle(boolean b) {
            this.is_show_dark_circle = b;
            return this;
        }
    }
}
