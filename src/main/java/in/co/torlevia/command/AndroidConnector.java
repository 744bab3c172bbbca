/*
 * Serves the HTTP side of the step exchange: the device fetches the pending step from getStep and
 * reports its outcome through setStatus. getStep writes the step array with Java object
 * serialization as the raw response body, and a null step, meaning nothing pending, is written as
 * a serialized null.
 */
package in.co.torlevia.command;

import in.co.torlevia.android.AndroidClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

public class AndroidConnector {
    public HttpResponse getStep(HttpRequest request) {
        Object[] step = AndroidClient.getInstance().getStep();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bout);
            out.writeObject(step);
        } catch (IOException e) {
            // respond with whatever was serialized
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return new SimpleHttpResponse(bout.toByteArray());
    }

    public void setStatus(HttpRequest request) {
        // A status other than RUNNING releases the executeStep call that is waiting in
        // AndroidClient.
        AndroidClient.getInstance().setStatus(request.getParameter("status"));
        AndroidClient.getInstance().setReturnValue(request.getParameter("returnValue"));
    }
}
