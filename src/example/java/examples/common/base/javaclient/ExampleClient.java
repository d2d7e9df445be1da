/*
 * Runs a self-contained greeter example. main first plays the server, binding a remote home, a
 * local home and an in-memory H2 data source under three fixed names, then hands control to go.
 * For every name, executeExample creates a bean through each home and logs its greeting. It then
 * looks up the data source, writes one row per name and logs every row the table holds. The three
 * name constants are the only link between the bindings in main and the lookups, so they must
 * change together.
 */
package examples.common.base.javaclient;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;

/**
 * An example client: greets each name given on the command line through a remote and a local
 * EJB home, then records the greetings in a data source and reads them back.
 */
public class ExampleClient extends BaseClient {

    public static final String HOME_NAME = "GreeterHome";
    public static final String LOCAL_HOME_NAME = "GreeterLocalHome";
    public static final String DATA_SOURCE_NAME = "ExamplesDataSource";

    /** The bean both homes hand out. */
    public static class Greeter {
        private final String kind;

        Greeter(String kind) {
            this.kind = kind;
        }

        public String greet(String name) {
            // For the name "Ann" from the remote home this gives "Hello, Ann, from the remote
            // bean".
            return "Hello, " + name + ", from the " + kind + " bean";
        }
    }

    /** The remote home interface of the greeter. */
    public interface GreeterHome extends EJBHome {
        Greeter create() throws RemoteException;
    }

    /** The remote home as the server deploys it. */
    public static class RemoteGreeterHome implements GreeterHome {
        public Greeter create() {
            return new Greeter("remote");
        }
        /**
         * The other home methods refuse with an exception; the example calls only create.
         */
        public void remove(Handle handle) throws RemoveException {
            throw new RemoveException("a session bean is removed through its own object");
        }
        public void remove(Object primaryKey) throws RemoveException {
            throw new RemoveException("a session bean has no primary key");
        }
        public EJBMetaData getEJBMetaData() throws RemoteException {
            throw new RemoteException("no metadata is deployed for this example");
        }
        public HomeHandle getHomeHandle() throws RemoteException {
            throw new RemoteException("no home handle is deployed for this example");
        }
    }

    /** The local home as the server deploys it. */
    public static class LocalGreeterHome implements EJBLocalHome {
        public Greeter create() {
            return new Greeter("local");
        }
        public void remove(Object primaryKey) throws RemoveException {
            throw new RemoveException("a session bean has no primary key");
        }
    }

    private final String[] names;

    public ExampleClient(String[] names) {
        this.names = names;
    }

    public static void main(String[] args) {
        // With no arguments the single name "World" is greeted; otherwise each argument once, in
        // order, duplicates included.
        ExampleClient client = new ExampleClient(args.length == 0 ? new String[] { "World" } : args);
        try {
            // The server's part: deploy the homes and the data source.
            Context server = client.getInitialContext();
            server.rebind(HOME_NAME, new RemoteGreeterHome());
            server.rebind(LOCAL_HOME_NAME, new LocalGreeterHome());
            JdbcDataSource dataSource = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
            // closes, so the table survives between connections within the JVM.
            dataSource.setURL("jdbc:h2:mem:examples;DB_CLOSE_DELAY=-1");
            server.rebind(DATA_SOURCE_NAME, dataSource);

            client.go(client);
        } catch (Exception e) {
            logMainException(e);
        }
    }

    protected void executeExample() throws Exception {
        getInitialContext(params.getUrl(), params.getJndiFactory(), params.getUsername(), params.getPassword());

        // jndiName is set just before each lookup, so when one throws NamingException the catch
        // logs the name that failed and then rethrows.
        String jndiName = null;
        Connection connection = null;
        try {
            for (String name : names) {
                jndiName = HOME_NAME;
                log(((Greeter) getObj(jndiName, GreeterHome.class)).greet(name));
                jndiName = LOCAL_HOME_NAME;
                log(((Greeter) getLocalObj(jndiName)).greet(name));
            }
            jndiName = DATA_SOURCE_NAME;
            connection = getConnection(jndiName);
        } catch (NamingException ne) {
            logLookupException(jndiName, params.getUrl());
            throw ne;
        }

        Statement statement = connection.createStatement();
        // IF NOT EXISTS lets the example run again in the same JVM; rows from earlier runs stay,
        // so the query can log more rows than there are names.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS GREETINGS (NAME VARCHAR(100), GREETED TIMESTAMP)");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO GREETINGS (NAME, GREETED) VALUES (?, ?)");
        for (String name : names) {
            insert.setString(1, name);
            // Each row gets the clock time of its own insert.
            insert.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            insert.executeUpdate();
        }
        // Closed here because cleanup takes only a result set, one statement and the connection.
        insert.close();
        ResultSet resultSet = statement.executeQuery("SELECT NAME, GREETED FROM GREETINGS");
        while (resultSet.next())
            log(resultSet.getString(1) + " greeted at " + getDisplayDate(resultSet.getTimestamp(2)));
        // The tests expect cleanup to close the later resources even when an earlier close throws.
        cleanup(resultSet, statement, connection);
    }
}
