package de.bradevia.ebayapi;

import com.google.inject.Inject;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler behind the controller's EbayApi proxy. Each call goes to the bound EbayApi
 * implementation; an exception it throws is passed on unwrapped, so that an
 * {@link EbayApiException} reaches the exception handler as such.
 */
public class ApiAccessInvocationHandler implements InvocationHandler {

	private final EbayApi target;

	@Inject
	ApiAccessInvocationHandler(EbayApi target) {
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
