/*
 * Declares one factory method that returns a Swing Action for a given source user and target user.
 */
package de.bradevia.gui.action;

import de.bradevia.config.AbstractUser;

import javax.swing.Action;

public interface MoveOrdersActionFactory {
    public Action createMoveOrdersAction(AbstractUser sourceUser, AbstractUser targetUser);

}
