package org.xmlBlaster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlBlaster.util.MsgUnit;

/**
 * Stand-in for the xmlBlaster broker, written for CCOM.client's tests and example. It listens on
 * this machine's loopback address and routes messages between the stand-in clients
 * (org.xmlBlaster.client.XmlBlasterAccess), keeping their sessions by login name. A publish whose
 * key has an empty oid goes to the sessions named in the qos destination, any other to the
 * sessions subscribed to its exact oid. A get of __sys__UserList answers the names, each followed
 * by a newline. Start it with: java -cp stubs/target/classes org.xmlBlaster.Broker PORT
 */
public class Broker implements Runnable {

   private static final Pattern OID = Pattern.compile("oid='([^']*)'");
   private static final Pattern DESTINATION = Pattern.compile("<destination[^>]*>([^<]*)</destination>");

   private ServerSocket server;
   private Thread acceptor = new Thread(this);
   private List<Session> sessions = new CopyOnWriteArrayList<Session>();

   public Broker(int port) throws IOException {
      server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      acceptor.start();
   }

   public static void main(String[] args) throws IOException {
      new Broker(Integer.parseInt(args[0]));
      System.out.println("Broker listening on 127.0.0.1:" + args[0]);
   }

   public void run() {
      try {
         while (true) {
            Session session = new Session(server.accept());
            sessions.add(session);
            new Thread(session).start();
         }
      } catch (IOException closed) {
      }
   }

   /**
    * Stops listening, waits until the port is free again, and drops every connection.
    */
   public void close() throws Exception {
      server.close();
      acceptor.join();
      for (Session session : sessions) {
         session.socket.close();
      }
   }

   private static String find(Pattern pattern, String text) {
      Matcher matcher = pattern.matcher(text);
      return matcher.find() ? matcher.group(1) : "";
   }

   private class Session implements Runnable {

      private Socket socket;
      private DataOutputStream out;
      private String name;
      private Set<String> oids = ConcurrentHashMap.newKeySet();

      Session(Socket socket) throws IOException {
         this.socket = socket;
         out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      }

      public void run() {
         try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
               String command = in.readUTF();
               MsgUnit[] units = MsgUnit.read(in);
               MsgUnit.write(out, "answer", handle(command, units.length == 0 ? null : units[0]));
            }
         } catch (Exception e) {
         } finally {
            sessions.remove(this);
            try {
               socket.close();
            } catch (IOException e) {
            }
         }
      }

      private MsgUnit[] handle(String command, MsgUnit unit) throws Exception {
         String oid = unit == null ? "" : find(OID, unit.getKey());
         if (command.equals("connect")) {
            name = unit.getKey();
         } else if (command.equals("disconnect")) {
            sessions.remove(this);
         } else if (command.equals("subscribe")) {
            oids.add(oid);
         } else if (command.equals("unSubscribe")) {
            oids.remove(oid);
         } else if (command.equals("publish")) {
            String destination = find(DESTINATION, unit.getQos());
            for (Session session : sessions) {
               if (oid.isEmpty() ? destination.equals(session.name) : session.oids.contains(oid)) {
                  session.deliver(unit);
               }
            }
         } else if (command.equals("get") && oid.equals("__sys__UserList")) {
            String names = "";
            for (Session session : sessions) {
               if (session.name != null) {
                  names += session.name + "\n";
               }
            }
            return new MsgUnit[] { new MsgUnit(unit.getKey(), names.getBytes(), "<qos/>") };
         }
         return new MsgUnit[0];
      }

      private void deliver(MsgUnit unit) {
         try {
            MsgUnit.write(out, "update", unit);
         } catch (IOException lost) {
         }
      }
   }
}
