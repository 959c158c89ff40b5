package com.renvivel.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A model read from XML: the class names its root element, a field its element, and Attribute
 * fields hold the attributes of the element.
 */
public class ModelX {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface XmlRoot {
        String name();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface XmlElement {
        String name();
    }

    /** The text of one XML attribute. */
    public static class Attribute {
        public String value;
    }

    /** An element that carries its value in a "value" attribute. */
    public static class ValueElement extends ModelX {
        public Attribute value;
    }
}
