/*
 * Declares an XMLBeans document type that adds nothing to XmlObject.
 */
package app.schema;

import org.apache.xmlbeans.XmlObject;

public abstract interface OtherDocument
  extends XmlObject
{
}
