/*
 * Drives CCOM_2 through its public calls against a Broker started fresh for each test, checking
 * the numeric codes those calls return and the {message, type, handle} triples that each Receiver
 * queues. startBroker runs first, client() connects a CCOM_2 and registers it, and stopBroker
 * disconnects every registered client before closing the broker. The message helper builds a
 * complete CCOMEnvelope whose header attributes each test varies.
 */
package CCOM.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xmlBlaster.Broker;
import org.xmlBlaster.client.XmlBlasterAccess;
import org.xmlBlaster.client.qos.ConnectQos;
import org.xmlBlaster.util.Global;

/**
 * Each job of CCOM_2 as a calling program uses it, against the stand-in broker of stubs/ on a free
 * loopback port. SaxParser's state is static and all clients share this JVM, so no two clients
 * parse at once: replies go from another thread once ReceiveMessage has returned.
 */
public class CCOM_2Test {

   /**
    * Reassigned when a test restarts the broker, so stopBroker closes whichever instance is
    * current.
    */
   private Broker broker;
   /**
    * Kept as a string because Connect takes the port as a string; the same value is reused to
    * restart the broker.
    */
   private String port;
   /**
    * Only clients added here are disconnected in stopBroker; a CCOM_2 built directly with new is
    * never disconnected.
    */
   private List<CCOM_2> clients = new ArrayList<CCOM_2>();

   /**
    * The caller's receiver: records each ReceiveMessage as {message, type, handle}.
    */
   static class Receiver implements I_update {
      /**
       * Unbounded, so add never blocks the thread that delivers to ReceiveMessage.
       */
      BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();

      public void ReceiveMessage(String mitteilung, String typOfMessage, String Handle) {
         received.add(new String[] { mitteilung, typOfMessage, Handle });
      }

      /**
       * Waits up to five seconds and returns null on timeout or interrupt, so a missing message
       * fails the test instead of hanging it.
       */
      String[] next() {
         try {
            return received.poll(5, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            return null;
         }
      }
   }

   @Before
   public void startBroker() throws IOException {
      port = "" + freePort();
      broker = new Broker(Integer.parseInt(port));
   }

   @After
   public void stopBroker() throws Exception {
      // Runs before broker.close, which drops every connection the clients still hold.
      for (CCOM_2 client : clients) {
         client.Disconnect();
      }
      broker.close();
   }

   private static int freePort() throws IOException {
      // Port 0 lets the system pick a free port, and try-with-resources releases it so Broker can
      // bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   private CCOM_2 client(String name, Receiver receiver) {
      CCOM_2 client = new CCOM_2(receiver);
      // Connect answers 0 on success, so a client that cannot log in fails the test during setup.
      assertEquals(0, client.Connect(name, "127.0.0.1", port));
      clients.add(client);
      return client;
   }

   private static String message(String origin, String mustReply, String handle, String type) {
      return "<CCOMEnvelope><CCOMHeader MustReply=\"" + mustReply + "\" Origin=\"" + origin + "\" Handle=\""
            + handle + "\" Type=\"" + type + "\"></CCOMHeader><CCOMBody>hello</CCOMBody></CCOMEnvelope>";
   }

   @Test
   public void connect() throws IOException {
      CCOM_2 client = new CCOM_2(new Receiver());
      // The 32-character name and a port with no broker both give 1, and the same instance still
      // connects afterwards with 0.
      assertEquals(1, client.Connect("a-name-of-more-than-thirty-chars", "127.0.0.1", port));
      assertEquals(1, client.Connect("alice", "127.0.0.1", "" + freePort()));
      clients.add(client);
      assertEquals(0, client.Connect("alice", "127.0.0.1", port));
   }

   @Test
   public void getUserListNamesTheConnectedClients() {
      // An unconnected client's user list is one empty string.
      assertArrayEquals(new String[] { "" }, new CCOM_2(new Receiver()).getUserList());
      CCOM_2 alice = client("alice", new Receiver());
      client("bob", new Receiver());
      assertArrayEquals(new String[] { "alice", "bob" }, alice.getUserList());
      // A client without a name gives the list a blank line.
      client("", new Receiver());
      // Carol is not connected, so 3 is expected even though the nameless client has added a blank
      // entry to the list.
      assertEquals(3, alice.ReplySendMessage("carol", message("alice", "no", "", "Data"), false));
   }

   @Test
   public void sendMessageWaitsForTheReplyOrTheTimeout() throws InterruptedException {
      // An unconnected client answers 0.2.
      assertEquals(0.2, new CCOM_2(new Receiver()).SendMessage(new String[] { "bob" }, message("alice", "yes", "", "Data"), 5, false), 0);
      Receiver aliceIn = new Receiver(), bobIn = new Receiver();
      CCOM_2 alice = client("alice", aliceIn), bob = client("bob", bobIn);
      String[][] request = new String[1][];
      // SendMessage blocks alice's thread until the reply arrives or the wait ends, so bob must
      // answer from a separate thread.
      Thread replier = new Thread(() -> {
         request[0] = bobIn.next();
         bob.ReplySendMessage("alice", message("bob", "no", request[0][2], "RpcResponse"), false);
      });
      replier.start();
      assertEquals(2.0, alice.SendMessage(new String[] { "bob" }, message("alice", "yes", "", "Data"), 5, false), 0);
      replier.join();
      // Bob receives type 1 with the library's handle "2", and alice receives the reply as type 2
      // with that same handle.
      assertArrayEquals(new String[] { "1", "2" }, new String[] { request[0][1], request[0][2] });
      String[] reply = aliceIn.next();
      assertArrayEquals(new String[] { "2", "2" }, new String[] { reply[1], reply[2] });
      assertTrue(reply[0].contains("RpcResponse"));

      // No thread answers this time, so the one-second wait runs out and gives 3.1.
      assertEquals(3.1, alice.SendMessage(new String[] { "bob" }, message("alice", "yes", "", "Data"), 1, false), 0);
      assertEquals(0.3, alice.SendMessage(new String[] { "carol" }, message("alice", "yes", "", "Data"), 1, false), 0);
      assertEquals(0.4, alice.SendMessage(new String[] { "bob" }, "<CCOMEnvelope><CCOMBody>hello</CCOMBody></CCOMEnvelope>", 1, false), 0);
      // With Origin renamed to Sender the header check fails with 0.4, and because the last
      // argument is true, alice's receiver also gets a type 4 message.
      assertEquals(0.4, alice.SendMessage(new String[] { "bob" }, message("alice", "no", "", "Data").replace("Origin", "Sender"), 1, true), 0);
      assertEquals("4", aliceIn.next()[1]);
   }

   @Test
   public void sendMessageToSeveralRecipientsWaitsForNone() throws Exception {
      CCOM_2 alice = client("alice", new Receiver());
      // Plain broker clients receive here, so that only alice's sends use SaxParser.
      BlockingQueue<String> received = new LinkedBlockingQueue<String>();
      List<XmlBlasterAccess> recipients = new ArrayList<XmlBlasterAccess>();
      for (String name : new String[] { "bob", "carol" }) {
         // Global reads these arguments as pairs, each key losing its leading dash.
         XmlBlasterAccess access = new XmlBlasterAccess(new Global(new String[] { "-name", name, "-hostname", "127.0.0.1", "-port", port }));
         recipients.add(access);
         access.connect(new ConnectQos(access.getGlobal()), (id, key, content, qos) -> {
            received.add(name + ":" + new String(content));
            return "";
         });
      }
      // With two recipients and a timeout of 0 the call returns 3.0 without waiting, and each copy
      // carries its own handle, 2 for bob and 3 for carol.
      assertEquals(3.0, alice.SendMessage(new String[] { "bob", "carol" }, message("alice", "no", "", "Data"), 0, false), 0);
      // Sorting the entries by their name prefix makes the checks independent of delivery order.
      String[] got = { received.poll(5, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS) };
      Arrays.sort(got);
      assertTrue(got[0].startsWith("bob:<CCOMEnvelope><CCOMHeader Handle=\"2\""));
      assertTrue(got[1].startsWith("carol:<CCOMEnvelope><CCOMHeader Handle=\"3\""));
      // Dave is not connected, so 0.3 is expected whether or not a timeout is given.
      assertEquals(0.3, alice.SendMessage(new String[] { "bob", "dave" }, message("alice", "no", "", "Data"), 1, false), 0);
      assertEquals(0.3, alice.SendMessage(new String[] { "bob", "dave" }, message("alice", "no", "", "Data"), 0, false), 0);
      for (XmlBlasterAccess access : recipients) {
         access.disconnect(null);
      }
   }

   @Test
   public void receivingAShortMessageDoesNotBreakTheCheckOfALongerOne() {
      Receiver bobIn = new Receiver();
      CCOM_2 alice = client("alice", new Receiver()), bob = client("bob", bobIn);
      // Bob first parses a message with a very short origin and type, which he receives as type 0;
      // his own send with a much longer origin must still succeed with 2.0.
      assertEquals(2.0, alice.SendMessage(new String[] { "bob" }, message("a", "no", "", "D"), 0, false), 0);
      assertEquals("0", bobIn.next()[1]);
      assertEquals(2.0, bob.SendMessage(new String[] { "alice" }, message("bob-from-the-accounting-department-on-the-third-floor", "no", "", "Data"), 0, false), 0);
   }

   @Test
   public void replySendMessageReachesItsRecipient() {
      String reply = message("bob", "no", "99", "RpcResponse");
      assertEquals(2, new CCOM_2(new Receiver()).ReplySendMessage("alice", reply, false));
      Receiver aliceIn = new Receiver();
      client("alice", aliceIn);
      CCOM_2 bob = client("bob", new Receiver());
      assertEquals(3, bob.ReplySendMessage("carol", reply, false));
      // Alice receives the reply as type 3, and the caller's handle "99" is kept unchanged.
      assertEquals(0, bob.ReplySendMessage("alice", reply, false));
      String[] received = aliceIn.next();
      assertArrayEquals(new String[] { "3", "99" }, new String[] { received[1], received[2] });
   }

   @Test
   public void publishReachesTheSubscribersUntilTheyUnSubscribe() throws InterruptedException {
      CCOM_2 nobody = new CCOM_2(new Receiver());
      String news = message("alice", "no", "", "Data");
      // Without a connection, subscribing, publishing and unsubscribing each answer 2.
      assertArrayEquals(new int[] { 2, 2, 2 }, new int[] { nobody.Subscribe("news"), nobody.PublishMessage(news, "news", false), nobody.UnSubscribe("news") });
      Receiver bobIn = new Receiver();
      CCOM_2 alice = client("alice", new Receiver()), bob = client("bob", bobIn);
      assertEquals(0, bob.Subscribe("news"));
      // The 33-character topic is refused with 1.
      assertEquals(1, alice.PublishMessage(news, "a-topic-of-more-than-thirty-chars", false));
      assertEquals(0, alice.PublishMessage(news, "news", false));
      String[] received = bobIn.next();
      assertEquals("0", received[1]);
      assertTrue(received[0].contains("<CCOMBody>hello</CCOMBody>"));
      // A non-ASCII header, and a Handle of the caller's that the library's own replaces.
      assertEquals(0, alice.PublishMessage(message("zo\u00eb", "no", "7", "Data"), "news", false));
      // The caller's handle "7" is replaced by 3, the handle the library assigns to alice's second
      // publish.
      assertArrayEquals(new String[] { "0", "3" }, Arrays.copyOfRange(bobIn.next(), 1, 3));
      assertEquals(0, bob.UnSubscribe("news"));
      assertEquals(0, alice.PublishMessage(news, "news", false));
      // Polls the queue directly so that the check waits one second instead of the five seconds
      // next() allows.
      assertNull(bobIn.received.poll(1, TimeUnit.SECONDS));
   }

   @Test
   public void connectionStateIsReported() throws Exception {
      Receiver aliceIn = new Receiver();
      client("alice", aliceIn);
      // Closing the broker drops alice's connection, which is reported as type 5.
      broker.close();
      assertEquals("5", aliceIn.next()[1]);
      // A new broker on the same port lets the connection log in again, which is reported as type
      // 6; the field is reassigned so stopBroker closes this broker.
      broker = new Broker(Integer.parseInt(port));
      assertEquals("6", aliceIn.next()[1]);
   }

   @Test
   public void disconnectLeavesTheUserList() {
      // An unconnected client answers 1, a connected one 0, and afterwards the list names only
      // bob.
      assertEquals(1, new CCOM_2(new Receiver()).Disconnect());
      CCOM_2 alice = client("alice", new Receiver()), bob = client("bob", new Receiver());
      assertEquals(0, alice.Disconnect());
      assertArrayEquals(new String[] { "bob" }, bob.getUserList());
   }
}
