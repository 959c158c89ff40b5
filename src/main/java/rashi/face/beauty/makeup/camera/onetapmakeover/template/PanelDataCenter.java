package rashi.face.beauty.makeup.camera.onetapmakeover.template;

public final class PanelDataCenter {
    public enum LookType { NONE, USERMADE, COSTUME }
    public enum SupportMode { ALL, LIVE, EDIT }
    public enum ImageType { INPLACE, THUMBNAIL }
    public static class ColoredMaskList {}
    public enum LegacyXmlTemplate { NONE }
    public static class TattooMask { public enum TattooPosition {} }
    public static final class SkuSetSync {}
    public static final class SkuSetStore {}
    public static final class SkuSetResolver {}
}
