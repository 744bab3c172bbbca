/*
 * Hands one step at a time from test code to a device that polls for it. executeStep publishes the
 * step and blocks until setStatus, called when the device reports back, moves the status away from
 * RUNNING and clears the step. The fields are volatile because the waiting thread and the
 * reporting thread differ.
 */
package in.co.torlevia.android;

import java.util.logging.Logger;

public class AndroidClient {

    private static final Logger logger = Logger.getLogger(AndroidClient.class.getName());

    private volatile Object[] step;
    private volatile String status = "RUNNING";
    private volatile String returnValue = "__NORETURNVALUE__";
    private static AndroidClient instance;

    public String executeStep(Object[] objects) {
        setStep(objects);
        // Polls every 100 ms with no time limit; an interrupt is printed and the wait goes on.
        while (status.equals("RUNNING")) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
        return returnValue;
    }

    private void setStep(Object[] objects) {
        status = "RUNNING";
        this.step = objects;
    }


    public void setStatus(String status) {
        this.status = status;
        this.step = null;
    }

    public void setReturnValue(String status) {
        this.returnValue = status;
    }

    public static synchronized AndroidClient getInstance() {
        if (instance == null) {
            instance = new AndroidClient();
        }
        return instance;
    }

    public Object[] getStep() {
        return step;
    }
}
