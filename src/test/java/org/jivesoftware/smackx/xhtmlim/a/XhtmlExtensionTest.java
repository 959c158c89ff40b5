/*
 * Checks how the XHTML extension serialises several added bodies.
 */
package org.jivesoftware.smackx.xhtmlim.a;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XhtmlExtensionTest {

    @Test
    public void wrapsThePartsInOneHtmlElementOfTheXhtmlImNamespace() {
        XHTMLExtension extension = new XHTMLExtension();
        extension.addBody("<body><p>hi</p></body>");
        extension.addBody("<body><p>bye</p></body>");
        // Bodies are kept in the order they were added and copied verbatim inside one html
        // element, which declares the XHTML-IM namespace itself.
        assertEquals("<html xmlns=\"http://jabber.org/protocol/xhtml-im\"><body><p>hi</p></body><body><p>bye</p></body></html>",
                extension.toXML(null).toString());
    }
}
