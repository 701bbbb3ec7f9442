import java.util.Arrays;

import CCOM.client.CCOM_2;
import CCOM.client.I_update;

/**
 * A calling program of the library: alice asks bob a question that must be answered, bob answers
 * it, and alice publishes to a topic that bob subscribed to. Arguments: the broker's host and port.
 */
public class Example {

   private static CCOM_2 bob;

   private static String message(String origin, String mustReply, String handle, String type, String body) {
      return "<CCOMEnvelope><CCOMHeader MustReply=\"" + mustReply + "\" Origin=\"" + origin + "\" Handle=\"" + handle
            + "\" Type=\"" + type + "\"></CCOMHeader><CCOMBody>" + body + "</CCOMBody></CCOMEnvelope>";
   }

   private static I_update printer(String name) {
      return (text, type, handle) -> System.out.println(name + " got type " + type + ", handle " + handle + ": " + text);
   }

   public static void main(String[] args) throws Exception {
      CCOM_2 alice = new CCOM_2(printer("alice"));
      bob = new CCOM_2((text, type, handle) -> {
         printer("bob").ReceiveMessage(text, type, handle);
         if (type.equals("1")) {
            // SaxParser's state is static: answer from another thread, not from inside ReceiveMessage.
            new Thread(() -> bob.ReplySendMessage("alice", message("bob", "no", handle, "RpcResponse", "fine, thanks"), false)).start();
         }
      });
      alice.Connect("alice", args[0], args[1]);
      bob.Connect("bob", args[0], args[1]);
      System.out.println("users: " + Arrays.toString(alice.getUserList()));
      bob.Subscribe("news");
      System.out.println("SendMessage: " + alice.SendMessage(new String[] { "bob" }, message("alice", "yes", "", "Data", "how are you?"), 5, false));
      alice.PublishMessage(message("alice", "no", "", "Data", "lunch at noon"), "news", false);
      Thread.sleep(500);
      alice.Disconnect();
      bob.Disconnect();
   }
}
