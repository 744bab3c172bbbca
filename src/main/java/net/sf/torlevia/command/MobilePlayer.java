/*
 * Subclass of Player whose three step-tracking overrides each pass straight to the Player
 * versions, so mobile playback marks steps in progress, done or for retry exactly as Player does.
 */
package net.sf.torlevia.command;

import java.util.logging.Logger;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;

public class MobilePlayer extends Player {
    private static final Logger logger = Logger.getLogger(MobilePlayer.class.getName());

    @Override
    public void markStepInProgress(HttpRequest request) {
        super.markStepInProgress(request);
    }

    @Override
    public void markStepDone(HttpRequest request) {
        super.markStepDone(request);
    }

    @Override
    public HttpResponse markRetry(HttpRequest request) {
        return super.markRetry(request);
    }

}
