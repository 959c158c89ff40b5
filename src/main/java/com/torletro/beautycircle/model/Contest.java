package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * A BeautyCircle look contest, as the contest info call answers it.
 */
public class Contest {
    /** The contest info call's answer: the contest, or null. */
    public static class ContestInfoResult extends Model {
        public ContestInfo result;
    }

    /** A contest: its id, title and the text that goes with a post sent to it. */
    public static class ContestInfo extends Model {
        public Long id;
        public String title;
        public String descriptionForPost;
    }
}
