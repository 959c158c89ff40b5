/*
 * Data model for a status, a modify time and a list of cases, each with an id, a result text and a
 * tracking flag.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class CaseResult extends Model {
    public String status = null;
    //Timestamp
    public Long modifyTime = 0L;
    public ArrayList<Case> cases = null;

    public static class Case extends Model {
        public String caseId = null;
        public String result = null;
        public boolean isTracking = false;
    }
}
