package CCOM.client;

/**
 * Implemented by CCOM_2. Lets a timed-out CallBackSend remove itself from the pending list.
 */
public interface I_removeCallBack {

   public void RemoveCallBackList(String Handle);

}
