package org.xmlBlaster.util;

/**
 * Stand-in for xmlBlaster's checked exception, written from the calls in CCOM.client.
 */
public class XmlBlasterException extends Exception {

   public XmlBlasterException(String message) {
      super(message);
   }
}
