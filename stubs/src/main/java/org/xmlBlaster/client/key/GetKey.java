package org.xmlBlaster.client.key;

import org.xmlBlaster.util.Global;

/**
 * Stand-in for xmlBlaster's GetKey, written from the calls in CCOM.client: the key of a get by oid.
 */
public class GetKey {

   private String oid;

   public GetKey(Global global, String oid) {
      this.oid = oid;
   }

   public String toXml() {
      return "<key oid='" + oid + "'/>";
   }
}
