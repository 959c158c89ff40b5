/*
 * Defines the one list query for a brand event's contents, the looks category in newest order,
 * with no collage layout because only the collage category asks for one.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types;

/** The contents of a brand event: its looks, newest first. */
public enum EventType implements ListQuery {
    EVENT_LOOKS(CategoryType.LOOKS);

    private final CategoryType categoryType;

    EventType(CategoryType categoryType) {
        this.categoryType = categoryType;
    }

    @Override
    public OrderType getOrderType() {
        return OrderType.NEWEST;
    }

    @Override
    public CategoryType getCategoryType() {
        return categoryType;
    }

    @Override
    public CollageLayoutType getCollageLayoutType() {
        return CollageLayoutType.NONE;
    }
}
