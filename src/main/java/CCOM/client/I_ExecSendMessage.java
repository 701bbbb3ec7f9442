/*
 * Calls the parser needs back into the client: publish a built message, settle a reply, report an
 * event.
 */
package CCOM.client;

import org.xmlBlaster.util.MsgUnit;

public interface I_ExecSendMessage {

   public void ExecSendMessage(String content, MsgUnit msgunitSend);
   public void stopRTPC(String CallResult, boolean result, String SenderName);
   public void clupdate(String mitteilung, String typOfMessage, String Handle);

}
