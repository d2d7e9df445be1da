/*
 * Stand-in for the application server's naming service, so that the clients' lookups can run
 * without the server. It is the initial context factory that BaseClient.DEFAULT_JNDI_FACTORY
 * names, and it hands on to Jetty's in-memory JNDI: one root context holds the names for the
 * whole JVM, as every client of one server sees what is deployed on it, while each context keeps
 * the environment (URL, factory, username, password) it was made with. Nothing is checked
 * against the URL or the credentials, and nothing outlives the JVM.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new org.eclipse.jetty.jndi.InitialContextFactory().getInitialContext(environment);
    }
}
