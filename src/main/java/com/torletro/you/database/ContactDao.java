package com.torletro.you.database;

/**
 * The chat module's store of contact data; DatabaseManager creates it. No caller reads or writes through it yet.
 */
public class ContactDao {
}
