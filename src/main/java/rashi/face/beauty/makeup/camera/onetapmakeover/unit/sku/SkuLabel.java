/*
 * An immutable pair of a title and a code, set once in the constructor and read through getters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

public class SkuLabel {
   private final  String title;
   private final String code;

    public SkuLabel(String title, String code) {
        this.title = title;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }
}
