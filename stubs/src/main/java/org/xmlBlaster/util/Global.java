package org.xmlBlaster.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for xmlBlaster's Global, written from the calls in CCOM.client. It keeps the
 * command-line pairs such as -name, -hostname and -port; a null entry counts as absent.
 */
public class Global {

   private Map<String, String> properties = new HashMap<String, String>();

   public Global(String[] args) {
      for (int i = 0; args != null && i + 1 < args.length; i += 2) {
         if (args[i] != null && args[i + 1] != null) {
            properties.put(args[i].substring(1), args[i + 1]);
         }
      }
   }

   /**
    * The value given after -key, or null.
    */
   public String getProperty(String key) {
      return properties.get(key);
   }
}
