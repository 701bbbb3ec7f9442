package org.xmlBlaster.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for xmlBlaster's MsgUnit, written from the calls in CCOM.client: a key, a content and
 * a qos. It also writes and reads the frames of the stand-in's own TCP protocol between
 * XmlBlasterAccess and Broker: a command followed by its message units.
 */
public class MsgUnit {

   private String key;
   private byte[] content;
   private String qos;

   public MsgUnit(String key, byte[] content, String qos) throws XmlBlasterException {
      this.key = key;
      this.content = content;
      this.qos = qos;
   }

   public String getKey() {
      return key;
   }

   public byte[] getContent() {
      return content;
   }

   public String getQos() {
      return qos;
   }

   /**
    * Writes one frame: the command, the number of units, then each unit's key, qos and content.
    */
   public static void write(DataOutputStream out, String command, MsgUnit... units) throws IOException {
      synchronized (out) {
         out.writeUTF(command);
         out.writeInt(units.length);
         for (MsgUnit unit : units) {
            out.writeUTF(unit.key);
            out.writeUTF(unit.qos);
            out.writeInt(unit.content.length);
            out.write(unit.content);
         }
         out.flush();
      }
   }

   /**
    * Reads the units of a frame whose command has just been read.
    */
   public static MsgUnit[] read(DataInputStream in) throws IOException {
      MsgUnit[] units = new MsgUnit[in.readInt()];
      for (int i = 0; i < units.length; i++) {
         String key = in.readUTF();
         String qos = in.readUTF();
         byte[] content = new byte[in.readInt()];
         in.readFully(content);
         try {
            units[i] = new MsgUnit(key, content, qos);
         } catch (XmlBlasterException e) {
            throw new IOException(e);
         }
      }
      return units;
   }
}
