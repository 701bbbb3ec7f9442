package CCOM.client;

/**
 * Implemented by the library's caller and handed to CCOM_2. Receives every message and status
 * report: types 0 to 4 for messages, 5 and 6 for the connection state.
 */
public interface I_update {

   public void ReceiveMessage(String mitteilung, String typOfMessage, String Handle);

}
