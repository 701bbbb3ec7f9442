package org.xmlBlaster.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xmlBlaster.client.key.UpdateKey;
import org.xmlBlaster.client.qos.ConnectQos;
import org.xmlBlaster.client.qos.DisconnectQos;
import org.xmlBlaster.client.qos.UpdateQos;
import org.xmlBlaster.util.Global;
import org.xmlBlaster.util.MsgUnit;
import org.xmlBlaster.util.XmlBlasterException;
import org.xmlBlaster.util.dispatch.ConnectionStateEnum;

/**
 * Stand-in for xmlBlaster's client connection, written from the calls in CCOM.client. It talks to
 * the stand-in org.xmlBlaster.Broker over TCP at -hostname:-port and logs in under -name. A thread
 * of the connection reads the broker's frames: an "update" goes to the I_Callback, any other frame
 * answers the pending request. When the connection is lost other than by disconnect, the listener
 * gets reachedPolling; the same address is retried every second and, once logged in again under
 * the same name, the listener gets reachedAlive.
 */
public class XmlBlasterAccess implements I_XmlBlasterAccess, Runnable {

   private static final MsgUnit[] LOST = new MsgUnit[0];

   private Global global;
   private I_Callback callback;
   private I_ConnectionStateListener listener;
   private Socket socket;
   private DataInputStream in;
   private DataOutputStream out;
   private volatile boolean connected = false;
   private volatile boolean closed = false;
   private BlockingQueue<MsgUnit[]> answers = new LinkedBlockingQueue<MsgUnit[]>();

   public XmlBlasterAccess(Global global) {
      this.global = global;
   }

   public Global getGlobal() {
      return global;
   }

   public void connect(ConnectQos qos, I_Callback callback) throws XmlBlasterException {
      this.callback = callback;
      try {
         login();
      } catch (Exception e) {
         throw new XmlBlasterException("connect failed: " + e);
      }
      new Thread(this, "XmlBlasterAccess " + global.getProperty("name")).start();
   }

   public void registerConnectionListener(I_ConnectionStateListener listener) {
      this.listener = listener;
   }

   public void publish(MsgUnit msgUnit) throws XmlBlasterException {
      request("publish", msgUnit);
   }

   public void subscribe(String key, String qos) throws XmlBlasterException {
      request("subscribe", new MsgUnit(key, new byte[0], qos));
   }

   public void unSubscribe(String key, String qos) throws XmlBlasterException {
      request("unSubscribe", new MsgUnit(key, new byte[0], qos));
   }

   public MsgUnit[] get(String key, String qos) throws XmlBlasterException {
      return request("get", new MsgUnit(key, new byte[0], qos));
   }

   public void disconnect(DisconnectQos qos) {
      closed = true;
      try {
         request("disconnect");
      } catch (XmlBlasterException e) {
      }
      connected = false;
      try {
         if (socket != null) {
            socket.close();
         }
      } catch (IOException e) {
      }
   }

   /**
    * Closes the socket of a lost connection, opens a new one and logs in, the name travelling as
    * the key. The broker's answer is read here, before the reading thread takes over.
    */
   private void login() throws Exception {
      String host = global.getProperty("hostname");
      if (host == null || global.getProperty("name") == null) {
         throw new XmlBlasterException("no -name or -hostname given");
      }
      if (socket != null) {
         socket.close();
      }
      socket = new Socket(host, Integer.parseInt(global.getProperty("port")));
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      MsgUnit.write(out, "connect", new MsgUnit(global.getProperty("name"), new byte[0], ""));
      in.readUTF();
      MsgUnit.read(in);
      connected = true;
   }

   private synchronized MsgUnit[] request(String command, MsgUnit... units) throws XmlBlasterException {
      if (!connected) {
         throw new XmlBlasterException("not connected to the broker");
      }
      try {
         answers.clear();
         MsgUnit.write(out, command, units);
         MsgUnit[] answer = answers.poll(10, TimeUnit.SECONDS);
         if (answer != null && answer != LOST) {
            return answer;
         }
      } catch (Exception e) {
      }
      throw new XmlBlasterException(command + " failed: connection to the broker lost");
   }

   public void run() {
      while (true) {
         try {
            String command = in.readUTF();
            MsgUnit[] units = MsgUnit.read(in);
            if (command.equals("update")) {
               callback.update(global.getProperty("name"), new UpdateKey(), units[0].getContent(), new UpdateQos());
            } else {
               answers.add(units);
            }
         } catch (IOException e) {
            if (closed) {
               return;
            }
            connected = false;
            answers.add(LOST);
            if (listener != null) {
               listener.reachedPolling(ConnectionStateEnum.POLLING, this);
            }
            while (!closed && !connected) {
               try {
                  Thread.sleep(1000);
                  login();
               } catch (Exception retry) {
               }
            }
            if (connected && listener != null) {
               listener.reachedAlive(ConnectionStateEnum.ALIVE, this);
            }
         }
      }
   }
}
