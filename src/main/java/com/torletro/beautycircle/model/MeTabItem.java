/*
 * Describes one tab entry: the list it opens, its fieldNameRes value, an optional count and an
 * alert flag.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class MeTabItem extends Model {
	public static enum MeListMode {
		Unknown,
		Circle,
		Post,
		Look,
		Like,
		Follower,
		Following,
		Products,
		Photos
	}
	
	public MeListMode listMode;
	public int fieldNameRes;
	public Integer count;
	public boolean isAlertNew;
}
