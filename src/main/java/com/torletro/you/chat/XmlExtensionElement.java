package com.torletro.you.chat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chat message's extension as the providers of ExtensionProviderUtils read it: its name and
 * namespace, the attributes kept (values as given, so a value that may hold markup is escaped
 * before it is set) and, for the ones with children, their text gathered as a JSON content.
 */
public class XmlExtensionElement implements ExtensionElement {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> values = new LinkedHashMap<>();
    private String content;

    public XmlExtensionElement(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    /**
     * A null value leaves the attribute out.
     */
    public void setValue(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        StringBuilder xml = new StringBuilder("<").append(elementName).append(" xmlns=\"").append(namespace).append('"');
        for (Map.Entry<String, String> value : values.entrySet()) {
            xml.append(' ').append(value.getKey()).append("=\"").append(value.getValue()).append('"');
        }
        if (content == null) {
            return xml.append("/>").toString();
        }
        return xml.append('>').append(StringUtils.escapeForXmlText(content)).append("</").append(elementName).append('>').toString();
    }
}
