package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types;

/** What a content list request asks the server for: a category, in an order. */
public interface ListQuery {
    OrderType getOrderType();

    CategoryType getCategoryType();

    /** The collage layout; asked only for the collage category. */
    CollageLayoutType getCollageLayoutType();
}
