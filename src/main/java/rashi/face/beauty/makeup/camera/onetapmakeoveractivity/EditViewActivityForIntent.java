package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

/**
 * The editor for a photo another app hands in (LibraryPickerActivityForIntent's session
 * "editViewForIntent"): the same editor under its own name, so leaving it goes back to that app.
 */
public class EditViewActivityForIntent extends EditViewActivity {
}
