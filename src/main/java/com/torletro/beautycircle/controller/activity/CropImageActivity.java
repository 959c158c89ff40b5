package com.torletro.beautycircle.controller.activity;

/**
 * The picture crop screen's settings; the screen itself is in no file (Intents.openCropImage
 * reports that the app has none).
 */
public class CropImageActivity {
    /** What a crop is for: the user's avatar (a square). */
    public enum CropSettings {
        Avatar
    }
}
