/*
 * Builds the XMPP XHTML-IM extension: an html element in the xhtml-im namespace whose content is
 * each added body string, concatenated in insertion order. Parts come in through addBody;
 * toXmlString reads them back through a getBodies snapshot and wraps them.
 */
package org.jivesoftware.smackx.xhtmlim.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class XHTMLExtension implements ExtensionElement {
   /**
    * Guarded by synchronizing on the list itself. Parts are appended to the XML as given, with no
    * escaping.
    */
   private List<String> bodies = new ArrayList();

   @Override
   public String getElementName() {
      return "html";
   }

   @Override
   public String getNamespace() {
      return "http://jabber.org/protocol/xhtml-im";
   }

   @Override
   public CharSequence toXML(String enclosingNamespace) {
      return this.toXmlString();
   }

   public String toXmlString() {
      StringBuilder buf = new StringBuilder();
      buf.append("<");
      buf.append(this.getElementName());
      buf.append(" xmlns=\"");
      buf.append(this.getNamespace());
      buf.append("\">");
      Iterator<String> partIterator = this.getBodies().iterator();

      while(partIterator.hasNext()) {
         String part = partIterator.next();
         buf.append(part);
      }

      // With no bodies the result is an empty pair, <html xmlns="..."></html>.
      buf.append("</").append(this.getElementName()).append(">");
      return buf.toString();
   }

   /**
    * Copies under the lock, so toXmlString() can iterate while another thread adds parts.
    */
   public List<String> getBodies() {
      synchronized(this.bodies) {
         return Collections.unmodifiableList(new ArrayList<>(this.bodies));
      }
   }

   public void addBody(String part) {
      synchronized(this.bodies) {
         this.bodies.add(part);
      }
   }
}
