package com.torletro.you.database;

/**
 * The chat module's store of notification data; DatabaseManager creates it. No caller reads or writes through it yet.
 */
public class NotificationDao {
}
