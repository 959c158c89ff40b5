package com.torletro.you.database;

/**
 * The chat module's store of task data; DatabaseManager creates it. No caller reads or writes through it yet.
 */
public class TaskDao {
}
