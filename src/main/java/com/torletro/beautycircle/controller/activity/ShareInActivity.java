package com.torletro.beautycircle.controller.activity;

import java.util.ArrayList;

/**
 * The post composer opened with what the makeup side shares (a look, a contest entry): its title,
 * description, image and tags come in a {@link ShareInParam} (Intents.launchShareIn).
 */
public class ShareInActivity extends WritePostActivity {

    /** What a share into BeautyCircle posts. */
    public static class ShareInParam {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String extLookUrl;
        public Long lookTypeId;
        public String categoryType;
        public long contestId;
        public int eventId;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
        public ArrayList<String> keywords;
        public boolean showCreatedPost;
        public boolean premLook;
    }
}
