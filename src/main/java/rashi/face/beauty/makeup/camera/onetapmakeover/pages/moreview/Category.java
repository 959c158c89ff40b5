package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

/**
 * A category row of the makeup store's list (MoreMakeupAdapter): its id, name, image (a drawable
 * resource), whether it is listed and whether it has items the user has not seen.
 */
public class Category {
    private final long id;
    private final String name;
    private final int image;
    private final boolean visible;
    private final boolean isNew;

    public Category(long id, String name, int image, boolean visible, boolean isNew) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.visible = visible;
        this.isNew = isNew;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isNew() {
        return isNew;
    }
}
