package rashi.face.beauty.makeup.camera.onetapmakeover.database;

/**
 * What happened to a photo in the database, as the status manager tells its database observers.
 */
public enum DatabaseEvent {
}
