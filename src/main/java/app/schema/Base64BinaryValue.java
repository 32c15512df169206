/*
 * Marks a schema value type as XMLBeans base64 binary, adding no members.
 */
package app.schema;

import org.apache.xmlbeans.XmlBase64Binary;

public abstract interface Base64BinaryValue
  extends XmlBase64Binary
{
}
