// Stand-in for the OSGi JNDI service's "osgi:" URL context: "osgi:service/NAME" resolves to the service registered with
// osgi.jndi.service.name=NAME in the framework whose bundle context was set here. Found through java.naming.factory.url.pkgs=stubs.
package stubs.osgi;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ObjectFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class osgiURLContextFactory implements ObjectFactory {
	private static final String PREFIX = "osgi:service/";
	private static BundleContext bundleContext;

	public static void setBundleContext(BundleContext context) {
		bundleContext = context;
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		if (obj instanceof String) {
			return lookup((String) obj);
		}
		return Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "lookup":
						return lookup(args[0].toString());
					case "close":
						return null;
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}

	private static Object lookup(String url) throws NameNotFoundException {
		// Only "osgi:service/" followed by an osgi.jndi.service.name value resolves here, while
		// the OSGi JNDI service also accepts an interface name there, with an optional filter
		// after it.
		if (bundleContext != null && url.startsWith(PREFIX)) {
			try {
				ServiceReference<?>[] references = bundleContext.getServiceReferences((String) null,
						"(osgi.jndi.service.name=" + url.substring(PREFIX.length()) + ")");
				if (references != null) {
					return bundleContext.getService(references[0]);
				}
			} catch (org.osgi.framework.InvalidSyntaxException e) {
				// falls through to not found
			}
		}
		throw new NameNotFoundException(url);
	}
}
