/*
 * Exposes the compiled signature document type from an XMLBeans type system, with a factory that
 * parses streams or DOM nodes into it. The type handle is resolved once, when the interface
 * initializes, and both parse paths pass it to the context type loader.
 */
package app.schema;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

public abstract interface SignatureDocument
  extends XmlObject
{
  /**
   * Resolved through this interface's class loader at initialization; if the type system or handle
   * cannot be found, initialization fails and every use of the interface fails with it.
   */
  public static final SchemaType SIGNATURE_TYPE = (SchemaType) XmlBeans.typeSystemForClassLoader(SignatureDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s0B482D0B338CC9641C1543C3510577FE").resolveHandle("signature5269doctype");
  
  public static abstract class Factory
  {
    /**
     * Passing SIGNATURE_TYPE asks XMLBeans to parse the input as that document type, and null
     * options mean defaults. Malformed XML throws XmlException, and stream problems throw
     * IOException.
     */
    public static SignatureDocument parse(InputStream is) throws XmlException, IOException {
      return (SignatureDocument) XmlBeans.getContextTypeLoader().parse(is, SignatureDocument.SIGNATURE_TYPE, null);
    }
    
    public static SignatureDocument parse(Node node) throws XmlException {
      return (SignatureDocument) XmlBeans.getContextTypeLoader().parse(node, SignatureDocument.SIGNATURE_TYPE, null);
    }
  }
  
}
