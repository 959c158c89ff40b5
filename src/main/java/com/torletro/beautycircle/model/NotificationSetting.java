/*
 * Holds a list of notification type strings that are excluded from notifying.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class NotificationSetting extends Model {
	public ArrayList<String> nonNotifyType;
}
