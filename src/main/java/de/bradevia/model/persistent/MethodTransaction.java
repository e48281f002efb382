/*
 * A Prevayler transaction that calls a named method on the root object reflectively and returns
 * its result; getDeclaredMethod finds only methods declared on the root's own runtime class,
 * matched by exact parameter types.
 */
package de.bradevia.model.persistent;

import java.lang.reflect.Method;
import java.util.Date;

import org.prevayler.TransactionWithQuery;

public class MethodTransaction implements TransactionWithQuery {


    private final String method;
    private final Object[] args;
    private final Class<?>[] paramtypes;

    public MethodTransaction(String method, Object[] args, Class<?>[] paramtypes) {
        this.method = method;
        this.args = args;
        this.paramtypes = paramtypes;
    }

    @Override
    public Object executeAndQuery(Object root, Date date) throws Exception {
        Method method = root.getClass().getDeclaredMethod(this.method, paramtypes);
        return method.invoke(root, args);

    }
}
