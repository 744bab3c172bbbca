package in.co.torlevia.distributed;

import java.util.List;

import net.sf.torlevia.session.Status;

public class Result {

    private Status status;

    private List<String> screenShots;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setScreenShots(List<String> screenShots) {
        this.screenShots = screenShots;
    }

    public List<String> getScreenShots() {
        return screenShots;
    }


}
