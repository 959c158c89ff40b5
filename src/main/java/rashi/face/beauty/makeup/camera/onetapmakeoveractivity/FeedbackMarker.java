package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

/** Marker interface without members. */
public interface FeedbackMarker {}
