/*
 * Groups social response models: SocialResponse carries the error id, message and expire time
 * shared by userHomepage, BannerResponse and FindPageResponse, alongside brand, banner and user
 * models.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Social extends Model {

    public static class SocialResponse extends Model {
        public Integer errorId;
        public String errorMsg;
        public Integer expireTime;
    }


    public static class Brand extends Model {
        public String cover;
        public Integer id;
        public String name;
    }

    /**
     * The user and every list start non-null and empty, so readers need no null checks unless a
     * value is later replaced with null.
     */
    public static class userHomepage extends SocialResponse {
        public User user = new User();
        public ArrayList<Brand> brands = new ArrayList<>();
        public ArrayList<Live> lives = new ArrayList<>();
        public ArrayList<Look> looks = new ArrayList<>();
        public ArrayList<Look> likeLooks = new ArrayList<>();
    }

    public static class BannerInfo extends Model {
        public String desc;
        public String link;
        public String cover;
        public int type;
    }

    public static class BannerResponse extends SocialResponse {
        public ArrayList<BannerInfo> banners = new ArrayList<>();
    }

    /**
     * Unlike userHomepage, these lists default to null.
     */
    public static class FindPageResponse extends SocialResponse {
        public ArrayList<User> users;
        public ArrayList<Live> lives;
        public ArrayList<Look> looks;
    }
}
