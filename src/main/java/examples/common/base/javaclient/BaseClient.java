package examples.common.base.javaclient;

import examples.common.utils.ServerEnvProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * This abstract base class contains common functionality for the other Java Clients 
 * in this directory. Java Clients extende this base class in order to find deployed 
 * EJBs on a WebLogic server and to invoke business method calls on those EJBs.
 */
public abstract class BaseClient {

    /**
     * The default WebLogic server URL.  The {@link #getInitialContext() getInitialContext()} 
     * method will use this unless another URL location is passed in.
     */
    public static final String DEFAULT_WLS_URL = ServerEnvProperties.WLS_URL;
    
    /**
     * The default JNDI initial context factory name.  This is a factory class name 
     * needed to get an initial naming context.  The 
     * {@link #getInitialContext() getInitialContext()} method will use this unless another 
     * context factory class name is passed in.
     */
    public static final String DEFAULT_JNDI_FACTORY = "weblogic.jndi.WLInitialContextFactory";

    /**
     * The default username with which to authenticate as a valid WebLogic user.  
     * The Java Clients in this directory will connect to a WebLogic server using this
     * username.
     */
    public static final String DEFAULT_EXAMPLES_USERNAME = ServerEnvProperties.EXAMPLES_USERNAME;
    
    /**
     * The default password with which to authenticate as a valid WebLogic user.  
     * The Java Clients in this directory will connect to a WebLogic server using this
     * password.
     */
    public static final String DEFAULT_EXAMPLES_PASSWORD = ServerEnvProperties.EXAMPLES_PASSWORD;
    
    boolean debug = false;
    
    protected InitialContext ctx;

    /**
     * This is static, so all client instances share one Params object, and a setter call is seen
     * by every instance.
     */
    protected static Params params = new Params();

    /**
     * Runs the example: extended classes pass themselves into this method, which
     * prints a start banner, calls {@link #executeExample()} and then prints an
     * end banner.
     */
    protected void go(Object example) throws Exception {
        // If executeExample throws, the exception propagates and the end banner is never printed.
        preprocessing(example);
        
        executeExample();
        
        postprocessing(example);
    }

    /**
     * Subclasses put the example's work here; go wraps it between the start and end banners.
     */
    protected abstract void executeExample() throws Exception;

    protected void preprocessing(Object example) {
        // The banner uses the fully qualified class name of the object passed in, which need not
        // be this instance.
        String className = example.getClass().getName();
        
        System.out.println("\nBeginning " + className + "...\n");
    }

    protected void postprocessing(Object example) {
        String className = example.getClass().getName();
        
        System.out.println("\nEnd " + className + "...\n");
    }

    /**
     * Return a JNDI/naming initial context for the default WebLogic server with 
     * the default initial context factory.
     * 
     * @return an initial context
     * 
     * @throws javax.naming.NamingException when failing to obtain the initial context.
     */
    protected Context getInitialContext() throws NamingException {

        // The defaults come from ServerEnvProperties, so changing those values changes every
        // client that uses this overload.
        return getInitialContext(DEFAULT_WLS_URL, DEFAULT_JNDI_FACTORY, 
                                     DEFAULT_EXAMPLES_USERNAME, 
                                     DEFAULT_EXAMPLES_PASSWORD);        
    }
    
    /**
     * Return a JNDI/naming initial context for a WebLogic server at the specified 
     * URL with the default initial context factory.
     * 
     * @param url to use for the initial context
     * @return an initial context
     * @throws javax.naming.NamingException  when failing to obtain the initial context.
     */
    protected Context getInitialContext(String url) throws NamingException {

        return getInitialContext(url, DEFAULT_JNDI_FACTORY, 
                                 DEFAULT_EXAMPLES_USERNAME, 
                                 DEFAULT_EXAMPLES_PASSWORD);        
    }
    
    /**
     * Return a JNDI/naming initial context for the server and factory as passed in
     *
     * @param url for the host and port of the desired server
     * @param factory typically "weblogic.jndi.WLInitialContextFactory" when connecting 
     * to the WebLogic server.
     * 
     * @return an initial context
     * 
     * @throws javax.naming.NamingException  when failing to obtain the initial context.
     */
    protected Context getInitialContext(String url, String factory, String username, String password)
        throws NamingException {

        // Each call builds a new context and stores it in the ctx field, so later lookups and
        // getConnection use whichever context was made last.
        Hashtable props = new Hashtable();
        props.put(Context.PROVIDER_URL, url);
        props.put(Context.INITIAL_CONTEXT_FACTORY, factory);                
        props.put(Context.SECURITY_PRINCIPAL, username);
        props.put(Context.SECURITY_CREDENTIALS, password);

        // Lookups that are not given a context reuse this field, and getConnection depends on it
        // being set.
        ctx = new InitialContext(props);
        return ctx;
    }

    /**
     * Lookup an EJB's JNDI name and return the local home object.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ejbJNDIName
     * @return
     * @throws javax.naming.NamingException
     * @throws java.lang.ClassCastException
     */
    protected EJBLocalHome lookupLocalHome(String ejbJNDIName) throws NamingException, ClassCastException {
        
        EJBLocalHome localEjbHome = null;
        
        try {
            
            // With no stored context yet, the default context is built; that call also stores it
            // in the ctx field, so later calls reuse it.
            if (ctx == null)
                localEjbHome = (EJBLocalHome) getInitialContext().lookup(ejbJNDIName);
            else
                localEjbHome = (EJBLocalHome) ctx.lookup(ejbJNDIName);
            
        } catch (NamingException ne) {
            // The message is logged to standard error, then the original exception is rethrown
            // unchanged for the caller to handle.
            logErr(ne.getMessage());
            throw ne;
        } catch (ClassCastException cce) {
            logErr(cce.getMessage());
            throw cce;
        }

        return localEjbHome;
    }

    /**
     * Lookup an EJB's JNDI name and return the local home object.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ctx
     * @param ejbJNDIName
     * @return
     * @throws javax.naming.NamingException
     * @throws java.lang.ClassCastException
     */
    protected EJBLocalHome lookupLocalHome(Context ctx, String ejbJNDIName) throws NamingException, ClassCastException {
        
        EJBLocalHome localEjbHome = null;
        
        try {
            // The parameter hides the ctx field. A null argument gets a new default context, which
            // also replaces the field.
            if (ctx == null)
                ctx = getInitialContext();
            
            localEjbHome = (EJBLocalHome) ctx.lookup(ejbJNDIName);
            
        } catch (NamingException ne) {
            logErr(ne.getMessage());
            throw ne;
        } catch (ClassCastException cce) {
            logErr(cce.getMessage());
            throw cce;
        }

        return localEjbHome;
    }

    
    /**
     * Lookup an EJB's JNDI name and return the ejb remote home object.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ejbJNDIName
     * @param homeClass
     * @return
     * @throws javax.naming.NamingException
     * @throws java.lang.ClassCastException
     */
    protected EJBHome lookupHome(String ejbJNDIName, Class homeClass) throws NamingException, ClassCastException {
        
        Object home = null;
        EJBHome ejbHome = null;
        
        try {
            // The object from the lookup is narrowed before the cast; a stub that does not match
            // homeClass raises ClassCastException, which is logged and rethrown.
            if (ctx == null)
                home = getInitialContext().lookup(ejbJNDIName);
            else
                home = ctx.lookup(ejbJNDIName);
            
            // Narrow the object to the ejb's home class
            ejbHome = (EJBHome) PortableRemoteObject.narrow(home, homeClass);
            
        } catch (NamingException ne) {
            logErr(ne.getMessage());
            throw ne;
        } catch (ClassCastException cce) {
            logErr(cce.getMessage());
            throw cce;
        }
        
        return ejbHome;
    }
    
    /**
     * Lookup an EJB's JNDI name and return the ejb remote home object.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ctx
     * @param ejbJNDIName
     * @param homeClass
     * @return
     * @throws javax.naming.NamingException
     * @throws java.lang.ClassCastException
     */
    protected EJBHome lookupHome(Context ctx, String ejbJNDIName, Class homeClass) throws NamingException, ClassCastException {
        
        Object home = null;
        EJBHome ejbHome = null;
        
        try {
            if (ctx == null)
                ctx = getInitialContext();
            
            home = ctx.lookup(ejbJNDIName);
            
            // Narrow the object to the ejb's home class
            ejbHome = (EJBHome) PortableRemoteObject.narrow(home, homeClass);
            
        } catch (NamingException ne) {
            logErr(ne.getMessage());
            throw ne;
        } catch (ClassCastException cce) {
            logErr(cce.getMessage());
            throw cce;
        }
        
        return ejbHome;
    }
    
    /**
     * Lookup an EJB's JNDI name and return the ejb local object that can be 
     * used to invoke said EJB's business methods.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ejbJNDIName
     * @return
     * @throws EJBException
     * @throws javax.naming.NamingException
     */
    protected Object getLocalObj(String ejbJNDIName)
        throws EJBException, NamingException {
        
        // Passing the ctx field reuses the stored context; only when none is stored yet is a
        // default context built, and stored for later calls.
        return getLocalObj(ctx, ejbJNDIName);
    }
    
    /**
     * Lookup an EJB's JNDI name and return the ejb local object that can be 
     * used to invoke said EJB's business methods.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ctx
     * @param ejbJNDIName
     * @return
     * @throws EJBException
     * @throws javax.naming.NamingException
     */
    protected Object getLocalObj(Context ctx, String ejbJNDIName)
        throws EJBException, NamingException {
        
        Object bean = null;
        
        try {
            EJBLocalHome home = lookupLocalHome(ctx, ejbJNDIName);
            
            Class c = home.getClass();
            // getDeclaredMethod only finds a no-argument create declared on the home's runtime
            // class itself, not one it inherits. A home with no such method gives an EJBException
            // wrapping NoSuchMethodException.
            Method m = c.getDeclaredMethod("create", new Class[] { });
            // A failure thrown inside create arrives as InvocationTargetException. It is wrapped
            // in an EJBException below, so the real cause is nested two levels deep.
            bean = m.invoke(home, new Object[] {});
        } catch (java.lang.NoSuchMethodException e) {
            throw new EJBException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new EJBException(e);
        } catch (IllegalAccessException e) {
            throw new EJBException(e);
        }

        return bean;
    }

    /**
     * Lookup an EJB's JNDI name and return the ejb remote object that can be 
     * used to invoke said EJB's business methods.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ejbJNDIName 
     * @param homeClass 
     * @return 
     * @throws EJBException 
     * @throws javax.naming.NamingException 
     */
    protected Object getObj(String ejbJNDIName, Class homeClass)
        throws EJBException, NamingException {
        
        // Passing the ctx field reuses the stored context; only when none is stored yet is a
        // default context built, and stored for later calls.
        return getObj(ctx, ejbJNDIName, homeClass);
    }

    /**
     * Lookup an EJB's JNDI name and return the ejb remote object that can be 
     * used to invoke said EJB's business methods.
     * Assumes use of WebLogic initial context factory.
     * 
     * @param ctx
     * @param ejbJNDIName 
     * @param homeClass 
     * 
     * @return 
     * @throws EJBException 
     * @throws javax.naming.NamingException 
     */
    protected Object getObj(Context ctx, String ejbJNDIName, Class homeClass)
        throws EJBException, NamingException {
        
        Object bean = null;
        
        try {
            EJBHome home = lookupHome(ctx, ejbJNDIName, homeClass);
            
            Class c = home.getClass();
            // getDeclaredMethod only finds a no-argument create declared on the home's runtime
            // class itself, not one it inherits. A home with no such method gives an EJBException
            // wrapping NoSuchMethodException.
            Method m = c.getDeclaredMethod("create", new Class[] { });
            // A failure thrown inside create arrives as InvocationTargetException. It is wrapped
            // in an EJBException below, so the real cause is nested two levels deep.
            bean = m.invoke(home, new Object[] {});
        } catch (java.lang.NoSuchMethodException e) {
            throw new EJBException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new EJBException(e);
        } catch (IllegalAccessException e) {
            throw new EJBException(e);
        }

        return bean;
    }
    
    /**
     * Utility method to get a DB connection given a passed in JNDI name
     * @param jndiName
     * @return SQL Connection object
     */
     public Connection getConnection(String jndiName) 
     throws SQLException, NamingException
     {
        Connection conn = null;
        DataSource ds = null;
        
        try {
            // This reads the ctx field directly, so one of the getInitialContext methods must have
            // run first, or this throws a NullPointerException.
            ds = (DataSource) ctx.lookup(jndiName);
            conn = ds.getConnection() ;

        } catch (SQLException oe) {
          throw oe;
        } catch (NamingException ne) {
          throw ne;
        } 
        return conn;
     }

    /**
     * Closes the given result set, statement and connection, skipping any that are null.
     * @param resultSet
     * @param stmt 
     * @param conn 
     * @throws java.sql.SQLException 
     */
    public void cleanup(ResultSet resultSet, Statement stmt, Connection conn)
     throws SQLException
     {
       // Resources close in the order result set, statement, connection. The finally blocks make
       // the later ones close even when an earlier close throws. If a later close also throws, its
       // exception replaces the earlier one.
       if (resultSet != null) {
         try {
            resultSet.close();
            // Setting to null only changes the local parameter; the caller's reference is not
            // touched.
            resultSet = null;
         } catch (SQLException oe) {
           throw oe;
         } finally {
                 try {
                    if (stmt != null) {
                       stmt.close();
                       stmt = null;
                    }
                  }
                  catch (SQLException oe) {
                     throw oe;
                  } finally {
                      if (conn != null) {
                        try {
                            conn.close();
                            conn = null;
                        }
                        catch (SQLException oe) {
                            throw oe;
                        }
                      }
                  }
           }
       } else if (stmt != null) {
          try {
               stmt.close();
               stmt = null;
          } catch (SQLException oe) {
              throw oe;
          } finally {
                 if (conn != null) {
                   try {
                        conn.close();
                        conn = null;
                   }
                   catch (SQLException oe) {
                       throw oe;
                   }
                 }
            }
       } else {
      
              // Only a connection was given, so only the connection is closed.
              if (conn != null) {
                try {
                    conn.close();
                    conn = null;
                }
                catch (SQLException oe) {
                   throw oe;
                }
              }
        }
     }

    protected void logErr(String msg) {
        System.err.println(msg);
    }
    
    protected void log(String msg) {
        System.out.println(msg);
    }

    protected static void logMainException(Throwable t) {
        System.out.println();
        System.out.println("There was an exception while running this example.");
        System.out.println("Please review example configuration and setup steps " );
        System.out.println("and, if available, the example's troubleshooting section.");
        System.out.println();
        // Only the exception's toString is printed, not its stack trace.
        System.out.println(t);
    }
    
    /**
     * The url argument only fills in the message; no lookup is done here.
     */
    protected void logLookupException(String jndiName, String url) {
        
        log("The client was unable to lookup the resource.  Please make sure that " +
            "you have deployed the ejb with the JNDI name '" + 
            jndiName + "' on the WebLogic server at " + url);
    }
    
  /**
   * Converts a date to a Calendar; returns null for a null date.
   * @param newSqlDate java.util.Date
   */
  public java.util.Calendar convertSqlDate2Calendar(java.util.Date newSqlDate) {
      
	Calendar aCal = null;
    if (newSqlDate != null) {
		// getInstance uses the default time zone and locale, so the resulting fields depend on the
		// machine running the client.
		aCal = java.util.GregorianCalendar.getInstance();		
		aCal.setTime(newSqlDate);
	}	

	return aCal;
}
  
  /**
   * Formats a date for display; returns an empty string for a null date.
   */
  public String getDisplayDate(java.util.Date date) {
      String lDate = null;
      Calendar dPostDate = convertSqlDate2Calendar(date);
      // Simple format date (MM/dd/yyyy h:mm:ss:SS a)      
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat ("MM/dd/yyyy h:mm:ss:SS a");
      if (dPostDate != null) {
          lDate = sdf.format(dPostDate.getTime());
      }
      else {
         // Null input gives an empty string, so callers can concatenate the result without a null
         // check.
         lDate = "";
      }
      
      return lDate;
  }

    /**
     * Encapsulate commonly needed params
     */
    protected static class Params {
        
        HashMap<String, String> parameters = null;

        /**
         * Each key starts from the class defaults, so a getter returns null only for keys never
         * set, or set to null.
         */
        Params() { 

            parameters = new HashMap();

            parameters.put("url", DEFAULT_WLS_URL);
            parameters.put("jndiFactory", DEFAULT_JNDI_FACTORY);                
            parameters.put("username", DEFAULT_EXAMPLES_USERNAME);
            parameters.put("password", DEFAULT_EXAMPLES_PASSWORD);                
        }

        /**
         * Unknown keys return null rather than throwing.
         */
        public String getParam(String key) {
            return parameters.get(key);
        }
        public String getUrl() {
            return getParam("url");
        }
        public String getJndiFactory() {
            return getParam("jndiFactory");
        }
        public String getUsername() {
            return getParam("username");
        }
        public String getPassword() {
            return getParam("password");
        }

        public void setParam(String key, String val) {
            parameters.put(key, val);
        }
        public void setUrl(String value) {
            setParam("url", value);
        }
        public void setJndiFactory(String value) {
            setParam("jndiFactory", value);
        }
        public void setUsername(String value) {
            setParam("username", value);
        }
        public void setPassword(String value) {
            setParam("password", value);
        }

    } // end inner class Params

}
