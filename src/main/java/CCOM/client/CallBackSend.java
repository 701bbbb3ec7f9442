package CCOM.client;

/**
 * One pending reply. Its own thread times it out, and GetStatus blocks the sender until the reply
 * or the timeout arrives.
 */
class CallBackSend {

    private Thread waitResponse;

    // volatile: written by the timeout thread and the reply path, polled by busy-wait loops
    private volatile boolean WAITIME;
    private String Handle;
    private int TimeOut;
    /**
     * 2 means pending, 0 means a reply came in, and 1 means it timed out.
     */
    private volatile int Status;

    public CallBackSend(String HandleIn, int Sec, I_removeCallBack DeleteCallBack){
        WAITIME = true;
        Status = 2;
        TimeOut = Sec;
        Handle = HandleIn;




        Runnable task = new Runnable() {
            // Taken when the Runnable is built, before the thread starts.
            private long StartTime = System.currentTimeMillis();
            private long CurrentTime;
            private long WaitMillis;

            @Override
            public void run() {
                // The timeout in seconds converted to milliseconds, so 5 becomes 5000.
                WaitMillis = TimeOut*1000;

            //Wait for respond
                while (WAITIME) {

                    //Check Timeout
                    CurrentTime = System.currentTimeMillis();

                    // On timeout the entry removes itself from the list, so a later reply is
                    // reported as unmatched. A reply that came in first keeps its status.
                    if (WaitMillis <= CurrentTime - StartTime) {
                        synchronized (CallBackSend.this) {
                            if (WAITIME) {
                                System.out.println("Timeout for the Handle : " + Handle + "; Endtime in millis: " + WaitMillis);
                                WAITIME = false;
                                Status = 1;
                                DeleteCallBack.RemoveCallBackList(Handle);
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        };
        waitResponse = new Thread(task);
        waitResponse.start();

    }

        public String GetHandle(){
            return Handle;
        }
        public synchronized void setWaitFalse(){
            if (WAITIME) {
                Status = 0;
            }
            WAITIME = false;
        }
        /**
         * Spins until Status leaves 2, blocking the caller for up to the timeout.
         */
        public int GetStatus(){
            while(Status == 2){

            }
            return Status;
        }



}
