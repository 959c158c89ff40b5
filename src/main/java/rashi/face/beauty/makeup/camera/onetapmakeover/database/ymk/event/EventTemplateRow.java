/*
 * Immutable event id and template GUID pair, turned into ContentValues keyed by the EventId and
 * TemplateGUID columns for inserting.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import android.content.ContentValues;

public class EventTemplateRow {
	private final String eventId;
	private final String templateGuid;

	public EventTemplateRow(final String eventId, final String templateGuid) {
		this.eventId = eventId;
		this.templateGuid = templateGuid;
	}

	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();
		ret.put("EventId", eventId);
		ret.put("TemplateGUID", templateGuid);
		return ret;
	}
}
