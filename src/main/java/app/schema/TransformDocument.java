/*
 * Exposes the compiled transform document type from the same XMLBeans type system as
 * SignatureDocument, with a factory that parses a DOM node into it.
 */
package app.schema;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

public abstract interface TransformDocument
  extends XmlObject
{
  /**
   * Resolved once at interface initialization through this interface's class loader, like
   * SIGNATURE_TYPE.
   */
  public static final SchemaType TRANSFORM_TYPE = (SchemaType) XmlBeans.typeSystemForClassLoader(TransformDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s0B482D0B338CC9641C1543C3510577FE").resolveHandle("transforme335doctype");
  
  public static abstract class Factory
  {
    /**
     * Parses the DOM node as TRANSFORM_TYPE with default options and throws XmlException on
     * invalid content.
     */
    public static TransformDocument parse(Node node) throws XmlException {
      return (TransformDocument) XmlBeans.getContextTypeLoader().parse(node, TransformDocument.TRANSFORM_TYPE, null);
    }
  }
  
}
