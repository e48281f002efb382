package de.bradevia.model.persistent;

import net.jakobmagiera.persistence.ModificationForwarder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Feuert Ereignisse wenn sich in einem zu persistierenden Objekt etwas ändert
 */
@Aspect
public class PersistenceHandlerAspect {

    /**
     * The one instance used by the woven calls in the model classes (the build does no weaving).
     */
    private static final PersistenceHandlerAspect INSTANCE = new PersistenceHandlerAspect();

    public static PersistenceHandlerAspect aspectOf() {
        return INSTANCE;
    }

    /**
     * Matches calls to set*, add*, create*, remove* and move* on Persistent targets, except
     * methods annotated NonPersistent.
     */
    @Pointcut("(target(net.jakobmagiera.persistence.Persistent) && (call(!@net.jakobmagiera.persistence.annotation.NonPersistent * set*(..)) || " +
            "(call(!@net.jakobmagiera.persistence.annotation.NonPersistent * add*(..)) || (call(!@net.jakobmagiera.persistence.annotation.NonPersistent * create*(..))" +
            " || (call(!@net.jakobmagiera.persistence.annotation.NonPersistent * " +
            "remove*(..)) || call(!@net.jakobmagiera.persistence.annotation.NonPersistent * move*(..)))))))")
    void modification() {
    }

    /**
     * Fires only after a normal return; a call that throws reports no modification.
     */
    @AfterReturning("modification()")
    public void forwardModification(final JoinPoint.StaticPart joinPoint) {
        // Reports the package of the declaring type, not the changed object itself.
        ModificationForwarder.instance()
                .modificationOccurred(joinPoint.getSignature().getDeclaringType().getPackage());
    }
}
