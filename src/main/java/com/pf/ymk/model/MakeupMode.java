package com.pf.ymk.model;

/**
 * The groups the makeup features fall in, and the type names that deep links and store items
 * give them.
 */
public enum MakeupMode
{
    UNDEFINED(""),
    LOOKS("look"),
    FACE("face"),
    EYE("eye"),
    MOUTH("mouth"),
    WIG("wig"),
    ACCESSORY("accessory");

    private final String type;

    MakeupMode(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * The mode for a type name ("look", "Look", "looks", ...), or UNDEFINED.
     */
    public static MakeupMode fromType(String type)
    {
        if (type != null && !type.isEmpty()) {
            for (MakeupMode mode : values()) {
                if (mode != UNDEFINED && (mode.type.equalsIgnoreCase(type) || mode.name().equalsIgnoreCase(type))) {
                    return mode;
                }
            }
        }
        return UNDEFINED;
    }

    public static MakeupMode fromString(String value)
    {
        return fromType(value);
    }
}
