/*
 * Wraps an xmlBlaster session as a messaging client. Connect opens the session and registers this
 * object for incoming messages and connection-state changes; the send methods check each recipient
 * against the server's user list, then hand the text to SaxParser, passing this object back as its
 * I_ExecSendMessage. Each send takes a number from the shared Handle counter. A single-recipient
 * send with a timeout registers a CallBackSend under that number and blocks until stopRTPC matches
 * a reply or the timeout removes it through RemoveCallBackList. Results and events reach the
 * application through clupdate, and the send, subscribe and user-list methods return an error code
 * until Connect succeeds.
 */
package CCOM.client;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import org.xmlBlaster.client.I_Callback;
import org.xmlBlaster.client.I_ConnectionStateListener;
import org.xmlBlaster.client.I_XmlBlasterAccess;
import org.xmlBlaster.client.XmlBlasterAccess;
import org.xmlBlaster.client.key.GetKey;
import org.xmlBlaster.client.key.UpdateKey;
import org.xmlBlaster.client.qos.ConnectQos;
import org.xmlBlaster.client.qos.DisconnectQos;
import org.xmlBlaster.client.qos.UpdateQos;
import org.xmlBlaster.util.Global;
import org.xmlBlaster.util.MsgUnit;
import org.xmlBlaster.util.XmlBlasterException;
import org.xmlBlaster.util.dispatch.ConnectionStateEnum;

public class CCOM_2 implements I_Callback,I_ConnectionStateListener, I_ExecSendMessage, I_removeCallBack {

   private XmlBlasterAccess xmlBlasterAccess = null;
   /**
    * Empty QoS shared by every instance; Disconnect passes it to each unSubscribe.
    */
   private static String qos = "<qos></qos>";
   /**
    * Key of the last topic built by Subscribe or Disconnect; each call overwrites it before use.
    */
   private String xmlKey = null;
   private I_update updateClient;

   /**
    * The pending callbacks of this instance's sends.
    */
   private Vector<CallBackSend> CallBackList;

   private String ArgS[];
   /**
    * Send counter starting at 1 and raised before each send, so the first handle used is 2; the
    * handles of pending callbacks are its string form.
    */
   private int Handle;
   /**
    * Fraction digit of the value SendMessage returns: 0 delivered or sent without waiting, 1 timed
    * out. It keeps its last value between calls.
    */
   private int resultsend = 2;

   /**
    * Topics subscribed in this session, in subscribe order; a topic subscribed twice appears
    * twice.
    */
   private Vector<String> TopicList = new Vector<String>();
   private static Logger Log = Logger.getLogger(CCOM_2.class.getName());


   public CCOM_2(I_update updateClient) {


      ArgS = new String[6];
      this.updateClient = updateClient;
      Handle = 1;
      CallBackList = new Vector<CallBackSend>();

   }

   @Override
   public void ExecSendMessage(String content, MsgUnit msgunitSend) {
      Log.fine("Publishing ...");
      try {
         xmlBlasterAccess.publish(msgunitSend);
      }
      catch (XmlBlasterException e) {
         Log.warning("XmlBlasterException: " + e.getMessage());
      }
      Log.fine("Publishing done");
   }

   protected void publishMessage(String Msg, String RecipientName) {

      // The current Handle goes with the message, so a reply carrying it can be matched in
      // stopRTPC; callers raise Handle first.
      new SaxParser(Msg, String.valueOf(Handle), this, RecipientName, true);
   }

   public String[] getUserList() {

      // Without a connection or on a get error the result stays a single empty string, which
      // matches no real recipient.
      String[] user = new String[1];
      user[0] = "";
      int lenArray = 0;

      if (xmlBlasterAccess == null) {
         //TODO --> Wenn noch nicht eingeloggt ist
         Log.severe("Please log in first");
         return user;
      }
      try {
         // Asks the server for its built-in user-list topic; its content holds one user per line.
         GetKey getKeyUnit = new GetKey(xmlBlasterAccess.getGlobal(), "__sys__UserList");
         MsgUnit[] msgUnitArray = xmlBlasterAccess.get(getKeyUnit.toXml(), "<qos/>");
         if (msgUnitArray != null) {
            String[] userContent = new String[msgUnitArray.length];
            // The array is rebuilt for each returned unit, so the result holds the names from the
            // last unit.
            for (int i = 0; i < msgUnitArray.length; i++) {
               userContent[i] = new String(msgUnitArray[i].getContent());
               char[] userChar = new char[userContent[i].length()];
               userContent[i].getChars(0, userContent[i].length(), userChar, 0);
               for (char content : userChar) {
                  if (content == '\n') {
                     lenArray++;
                  }
               }
               // A last line without its newline counts too.
               if (!userContent[i].endsWith("\n")) {
                  lenArray++;
               }
               //Serialize user String
               user = new String[lenArray];
               lenArray = 0;
               Arrays.fill(user, "");
               // Spaces, double quotes, tabs and carriage returns are dropped and a newline moves
               // to the next slot, so "\"bob\"\r\n" yields "bob".
               for (int k = 0; k < userChar.length; k++) {
                  switch (userChar[k]) {
                     case ' ':
                        break;
                     case '\"':
                        break;
                     case '\t':
                        break;
                     case '\r':
                        break;
                     case '\n':
                        lenArray++;
                        break;
                     default:
                        user[lenArray] = user[lenArray] + userChar[k];
                        break;
                  }
               }
            }
         }
      }
      catch (XmlBlasterException e) {

         Log.severe("error when getting the list of users");
      }

      return user;
   }

   /**
    * Callback of xmlBlaster
    */
   public String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos) {
      // Content is decoded with the platform default charset.
      String contentstring = new String(content);

      //If topic was subscribed and not new message from Client
      if (contentstring.compareTo("PUBTEMP") != 0) {
         new SaxParser(contentstring, "", this,"",false);
      }
      // An empty string is returned to the server as the acknowledgement.
      return "";
   }

   @Override
   public void stopRTPC(String CallResult, boolean result, String SenderName) {

      // Stays true while no pending callback matched; it then reports type "3" for a reply with no
      // waiting sender.
      boolean ok = true;
      // Only a positive result is handled; otherwise nothing is reported.
      if(result == true) {

         Log.info("stopRTPC : " + CallResult + "\n");

         Iterator<CallBackSend> iterator = CallBackList.iterator();
         while (iterator.hasNext()) {
            CallBackSend CallBack = iterator.next();
            if (CallResult.compareTo(CallBack.GetHandle()) == 0) {

               // Wakes the sender blocked in SendMessage with status 0 and reports type "2"; an
               // entry already timed out keeps status 1 and is gone from the list.
               CallBack.setWaitFalse();
               clupdate(SenderName, "2", CallResult);
               iterator.remove();
               ok = false;
            }
         }



         if (ok) {
            clupdate(SenderName, "3", CallResult );
         }
      }

  }
  @Override
   public void reachedPolling(ConnectionStateEnum status, I_XmlBlasterAccess xmlBlasterAccess) {
      Log.warning("I_ConnectionStateListener: reachedPolling to xmlBlaster");
      // Polling and dead are both reported as type "5" with no handle.
      clupdate("I_ConnectionStateListener: reachedPolling to xmlBlaster", "5","");
   }
   @Override
   public void reachedDead(ConnectionStateEnum status, I_XmlBlasterAccess xmlBlasterAccess) {
      Log.warning("I_ConnectionStateListener: reachedDead to xmlBlaster");
      clupdate("I_ConnectionStateListener: reachedDead to xmlBlaster", "5","");
   }
   @Override
   public void reachedAlive(ConnectionStateEnum status, I_XmlBlasterAccess xmlBlasterAccess) {
      Log.warning("reachedAlive() not implemented.");
      // Type "6" marks the alive transitions.
      clupdate("reachedAlive() not implemented.", "6","");
   }
   @Override
   public void reachedAliveSync(ConnectionStateEnum status, I_XmlBlasterAccess xmlBlasterAccess) {
      Log.warning("reachedAliveSync() not implemented.");
      clupdate("reachedAliveSync() not implemented.", "6","");
   }

   /**
    * Returns 0 when sent, 2 when not logged in, 3 when the recipient is not on the server's user
    * list, 4 when the content check fails. No handle is assigned and nothing waits for an answer.
    */
   public int ReplySendMessage(String RecipientName, String content, boolean newline) {

      int _status = 2;
      boolean userCheck = false;

      //check if Client is logged in
      if (xmlBlasterAccess == null) {
         Log.severe("Please log in first");
         return _status;
      }
      String[] userXMLBlaster = getUserList();

      for (int i = 0; i < userXMLBlaster.length; i++) {
         if (RecipientName.compareTo(userXMLBlaster[i]) == 0) {
            userCheck = true;
         }
      }

      //User is not existing
      if (userCheck == false) {
         _status = 3;
         return _status;
      }


      //Check if message is null
      new SaxParser(content, newline, this);
      // The check result is read from SaxParser's static status, not from the instance just built;
      // 1 means rejected.
      if (SaxParser.GetStatus() == 1) {
         _status = 4;
         return _status;
      }
      else {
         // Sent with an empty handle and the same flag as publishMessage.
         new SaxParser(content, "", this, RecipientName, true);
      }
      //No Errors
      _status = 0;
      return _status;
   }

   /**
    * Send Message
    */
   public double SendMessage(String[] RecipientName, String content, int timeout, boolean newline) {

      //check if Client is logged in
      if (xmlBlasterAccess == null) {
         Log.severe("Please log in first");
         return 0.2;
      }
      String[] userXMLBlaster = getUserList();
      boolean userCheck = false;
      String Result = "";


      //Check if message is null
      new SaxParser(content, newline, this);
      if (SaxParser.GetStatus() == 1) {
         return 0.4;
      }

      if(timeout > 0) {

         // This first pass only needs one recipient to be known; each one is checked again below
         // before sending.
         for (int i = 0; i < userXMLBlaster.length; i++) {
            for (int j = 0; j < RecipientName.length; j++) {
               if (RecipientName[j].compareTo(userXMLBlaster[i]) == 0) {
                  userCheck = true;
               }
            }
         }

         //User is not existing
         if (userCheck == false) {
            return 0.3;
         }

         // With several recipients no callback is registered: each one gets its own handle and the
         // call returns without waiting.
         if(RecipientName.length != 1){

            for(int i=0; i<RecipientName.length; i++){

               Handle++;
               userCheck = false;

               //check if User in existing
               for (int j = 0; j < userXMLBlaster.length; j++) {
                  if (RecipientName[i].compareTo(userXMLBlaster[j]) == 0) {
                     userCheck = true;
                  }
               }
               //User is not existing
               if (userCheck == false) {
                  // Recipients before the unknown one have already been sent to when 0.3 is
                  // returned.
                  return 0.3;
               }

               publishMessage(content, RecipientName[i]);

            }

            resultsend = 0;
            // Handle is the last one used, e.g. three recipients after handle 4 give 7.0.
            Result = Handle + "." + resultsend;
            return Double.valueOf(Result);
         }

         Handle++;

         // A single recipient with a positive timeout blocks here in GetStatus until the reply or
         // the timeout settles the handle. The callback is listed before the send, so that an
         // early reply finds it.
         CallBackSend CallBack = new CallBackSend(String.valueOf(Handle), timeout, this);
         CallBackList.add(CallBack);

         publishMessage(content, RecipientName[0]);

         //Repley
         if (CallBack.GetStatus() == 0) {
            resultsend = 0;
         }
         //Timeout
         if (CallBack.GetStatus() == 1) {
            resultsend = 1;
         }
      }
      else{

         // Without a positive timeout every recipient is sent without a callback; an unknown one
         // stops the loop with 0.3 after earlier ones were sent.
         for(int i=0; i<RecipientName.length; i++){

            Handle++;
            userCheck = false;

            //check if User in existing
            for (int j = 0; j < userXMLBlaster.length; j++) {
               if (RecipientName[i].compareTo(userXMLBlaster[j]) == 0) {
                  userCheck = true;
               }
               if(RecipientName.length == 1 && RecipientName[0].compareTo(userXMLBlaster[j]) == 0){
                  userCheck = true;
               }
            }
            //User is not existing
            if (userCheck == false) {
               return 0.3;
            }
            //Send message callbacklos
            publishMessage(content, RecipientName[i]);
         }
         resultsend = 0;
      }


      Result = Handle + "." + resultsend;
      return Double.valueOf(Result);
   }

    /**
     * Returns 0 on success and 1 for a name over 30 characters or any failure while connecting.
     */
    public int Connect(String name, String hostname, String port) {

        int _status = 1;
        if(name.length()>30){
            return 1;
        }

        // If the host or port is empty, the arguments from an earlier call are reused.
        if (!hostname.isEmpty() && !port.isEmpty()) {
            ArgS[0] = "-name";
            ArgS[1] = name;
            ArgS[2] = "-hostname";
            ArgS[3] = hostname;
            ArgS[4] = "-port";
            ArgS[5] = port;
        }

      try {
        Log.fine("connection..." + ArgS[3] + ":" + ArgS[5]);

         Global global = new Global(ArgS);
         this.xmlBlasterAccess = new XmlBlasterAccess(global);
         ConnectQos qos = new ConnectQos(global);
         // This object receives the update callbacks; the state listener is added after connect
         // returns.
         xmlBlasterAccess.connect(qos, this);
         xmlBlasterAccess.registerConnectionListener(this);


         _status = 0;

         return _status;
      }catch(Exception e){
         Log.severe(e.toString());
         e.printStackTrace();
         // Cleared so that the other methods report "not logged in" after a failed connect.
         this.xmlBlasterAccess = null;
         return _status;
      }
   }

   /**
    * Direct Send Message
    */
   public int PublishMessage(String content, String RecipientName, boolean newline) {

      int _status = 0;

      //check if Client is logged in
      if (xmlBlasterAccess == null) {
         Log.severe("Please log in first");
         return 2;
      }
      if(RecipientName.length() > 30) {
         return 1;
      }

      // Handle is raised before the content check, so a rejected message still uses up a number.
      Handle++;

      //Check if message is correct
      new SaxParser(content, newline, this);
      if (SaxParser.GetStatus() == 1) {
         _status = 4;
         return _status;
      }

      //Send Message
      new SaxParser(content, String.valueOf(Handle), this, RecipientName, false);

      return _status;
   }

   /**
    * Returns 0 on success, 1 when the subscribe fails and 2 when not logged in. TopicName goes
    * unescaped into the oid attribute, so it must not contain an apostrophe.
    */
   public int Subscribe(String TopicName) {

      int _status = 1;
      // Published first as a placeholder on the topic, and skipped in update.
      String content = "PUBTEMP";

      //check if Client is logged in
      if (xmlBlasterAccess == null) {
         Log.severe("Please log in first");
         return 2;
      }

      this.xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n" +
              "<key oid='" + TopicName + "' contentMime='text/plain'>\n" +
              "</key>";
      MsgUnit msgUnit = null;
      try {
         msgUnit = new MsgUnit(this.xmlKey, content.getBytes(), "<qos></qos>");
      } catch (XmlBlasterException e) {
         e.printStackTrace();
      }

      Log.fine("Publishing ...");
      try {
         xmlBlasterAccess.publish(msgUnit);
         // The status becomes 0 here but is settled by the subscribe step below.
         _status = 0;
      } catch (XmlBlasterException e) {
         Log.warning("XmlBlasterException: " + e.getMessage());
      }
      Log.fine("Publishing done");

      try {
      Log.fine("Subscribing using the exact oid ...");
      String xmlKey = "<key oid='" + TopicName + "' queryType='EXACT'>\n" +
              "</key>";
      xmlBlasterAccess.subscribe(xmlKey,"<qos></qos>");
      Log.fine("Subscribed to '" + TopicName + "' ...");

      //No Errors
      _status = 0;

      // Recorded only after a successful subscribe, so Disconnect unsubscribes it.
      TopicList.add(TopicName);
      return _status;
      }
      catch (XmlBlasterException e) {
         Log.warning("XmlBlasterException subcribe: " + e.getMessage());
         _status = 1;
         return _status;
      }
   }

   /**
    * Returns 0 on success, 1 on a server error, 2 when not logged in.
    */
   public int UnSubscribe(String TopicName){

      int _status = 1;

      //check if Client is logged in
      if (xmlBlasterAccess == null) {
         Log.severe("Please log in first");
         return 2;
      }

      try {
         Log.fine("UnSubscribing using the exact oid ...");
         String xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n" +
                 "<key oid='" + TopicName + "' contentMime='text/plain'>\n" +
                 "</key>";

         xmlBlasterAccess.unSubscribe(xmlKey, "<qos></qos>");
         Log.fine("UnSubscribed to '" + TopicName + "' ...");

         //No Errors
         _status = 0;
         // Removes only the first matching entry, so a topic subscribed twice is still listed
         // once.
         TopicList.remove(TopicName);
         return _status;
      }
      catch (XmlBlasterException e) {
         Log.warning("XmlBlasterException UnSubscribe: " + e.getMessage());
         return _status;
      }

   }

    /**
     * Returns 0 after logging out; 1 when not logged in or an unsubscribe fails, in which case the
     * session stays open and the remaining topics stay listed.
     */
    public int Disconnect() {

      int _status = 1;
      //check if user is logged in
      if(xmlBlasterAccess == null){
         Log.info("xmlBlasterConnection == null");
         return _status;
      }

      if(TopicList != null) {
         //Unsbubscribe all Topics
         for (int i = 0; i < TopicList.size(); i++) {
            // Empty topic names are skipped.
            if (TopicList.get(i).compareTo("") != 0) {

               this.xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n" +
                       "<key oid='" + TopicList.get(i) + "' contentMime='text/plain'>\n" +
                       "</key>";
               Log.fine("Unsubscribe ...");
               try {
                  xmlBlasterAccess.unSubscribe(this.xmlKey, qos);
                  TopicList.remove(i);
                  // The removal shifts later entries down, so stepping back keeps the next topic
                  // from being skipped.
                  i--;
               }
               catch (XmlBlasterException e) {
                  Log.warning("XmlBlasterException: " + e.getMessage());
                  return _status;
               }

               Log.info("Unsubscribe done");
            }
         }
      }

      Log.fine("Logout ...");

      //Logout
      xmlBlasterAccess.disconnect(new DisconnectQos(xmlBlasterAccess.getGlobal()));
      // Cleared so that Connect must be called again before any other operation.
      xmlBlasterAccess = null;

      _status = 0;
      return _status;
   }

   @Override
   public void RemoveCallBackList(String Handle){


      Iterator<CallBackSend> iterator = CallBackList.iterator();
      while (iterator.hasNext()) {
         CallBackSend CallBack = iterator.next();
         if (Handle.compareTo(CallBack.GetHandle()) == 0) {
            iterator.remove();
         }
      }

   }

   @Override
   public void clupdate(String mitteilung, String typOfMessage, String Handle){
      // Hands text, a type code and a handle unchanged to the application.
      updateClient.ReceiveMessage(mitteilung, typOfMessage, Handle);
   }




}
