/*
 * Reuses NotificationList's fields unchanged under its own type and adds no members.
 */
package com.torletro.beautycircle.model;

public class NotificationAd extends NotificationList {
}
