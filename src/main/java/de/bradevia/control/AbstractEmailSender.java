/*
 * Keeps a set of result receivers to be told about sent emails. Callers register and unregister
 * receivers, and a subclass calls notifyCallbacks with the list of emails once it has a result.
 */
package de.bradevia.control;

import de.bradevia.model.Email;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public abstract class AbstractEmailSender implements EmailSender {
    
    /**
     * A HashSet, so adding the same receiver twice keeps one entry, and the order in which
     * receivers are notified is unspecified.
     */
    private final Set<BackgroundWorkDisplayer.ResultReceiver<List<Email>>> emailSentListeners = new HashSet<>();
    
    @Override
    public void addEmailSentCallback(BackgroundWorkDisplayer.ResultReceiver<List<Email>> listener) {
        this.emailSentListeners.add(listener);
    }

    @Override
    public void removeEmailSentCallback(BackgroundWorkDisplayer.ResultReceiver<List<Email>> listener) {
        this.emailSentListeners.remove(listener);
    }

    protected void notifyCallbacks(List<Email> result) {
        // iterate over a copy so listeners may unregister themselves while being notified
        final List<BackgroundWorkDisplayer.ResultReceiver<List<Email>>> copy = new ArrayList<>(this.emailSentListeners);
        for (BackgroundWorkDisplayer.ResultReceiver<List<Email>> listener: copy) {
            listener.receiveResult(result);
        }
    }

}
