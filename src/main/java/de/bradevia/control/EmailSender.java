/*
 * Declares sending a list of emails, flagged as a support request or not, and registering or
 * removing receivers that take the email list as their result.
 */
package de.bradevia.control;

import de.bradevia.model.Email;

import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public interface EmailSender {

    void send(List<Email> emails, boolean supportRequest);
    
    void addEmailSentCallback(BackgroundWorkDisplayer.ResultReceiver<List<Email>> callback);
    
    void removeEmailSentCallback(BackgroundWorkDisplayer.ResultReceiver<List<Email>> callback);
    
}
