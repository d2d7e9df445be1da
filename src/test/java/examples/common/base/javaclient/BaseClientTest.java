/*
 * Tests BaseClient through a minimal subclass and through homes and data sources bound in the
 * naming context, covering run banners, context environment, home lookups, bean creation, JDBC
 * cleanup, date formatting and shared parameters. Standard output and error are swapped for
 * in-memory buffers before each test and restored after it, so tests can assert on what the client
 * prints. Objects are bound through one client's default context and looked up through another's,
 * so the tests rely on every context in the JVM seeing the same names; each test binds under names
 * of its own to avoid collisions.
 */
package examples.common.base.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class BaseClientTest {

    /**
     * Saved when JUnit builds the test instance, which it does for each test method, so
     * restoreOutput puts back the streams in place before captureOutput.
     */
    private final PrintStream originalOut = System.out;
    private final PrintStream originalErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** A client subclass whose example logs one line, or throws when it is given an exception. */
    static class TestClient extends BaseClient {
        /**
         * When set, executeExample throws it after logging, to test how go behaves on failure.
         */
        Exception failure;

        protected void executeExample() throws Exception {
            log("example ran");
            if (failure != null)
                throw failure;
        }
    }

    public interface TestHomeInterface extends EJBHome {
        Object create();
    }

    /** A remote and local home whose create hands out its bean, or throws its failure. */
    public static class TestHome implements TestHomeInterface, EJBLocalHome {
        /**
         * The one object create hands out, so tests can check identity with assertSame.
         */
        final Object bean = new Object();
        /**
         * When set, create throws it, which getObj and getLocalObj are expected to report as an
         * InvocationTargetException inside an EJBException.
         */
        RuntimeException failure;

        public Object create() {
            if (failure != null)
                throw failure;
            return bean;
        }

        // The EJB home methods that no test calls.
        public void remove(Handle handle) {
            throw new UnsupportedOperationException();
        }
        public void remove(Object primaryKey) {
            throw new UnsupportedOperationException();
        }
        public EJBMetaData getEJBMetaData() {
            throw new UnsupportedOperationException();
        }
        public HomeHandle getHomeHandle() {
            throw new UnsupportedOperationException();
        }
    }

    /** A home that inherits create, and declares none itself. */
    public static class NoCreateHome extends TestHome {
    }

    @Before
    public void captureOutput() {
        // Autoflush is on, so printed text is in the buffer when a test reads it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(originalOut);
        System.setErr(originalErr);
    }

    /** Binds the object under the name through a default context, as the server would deploy it. */
    private static void deploy(String name, Object object) throws NamingException {
        // A fresh client's context is enough because the tests rely on bindings being shared
        // across contexts, as a server deployment would be.
        new TestClient().getInitialContext().rebind(name, object);
    }

    private static JdbcDataSource dataSource() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // A database name of its own keeps this data apart from the example's.
        dataSource.setURL("jdbc:h2:mem:baseclienttest;DB_CLOSE_DELAY=-1");
        return dataSource;
    }

    @Test
    public void goPrintsBannersAroundTheExampleAndNoEndBannerWhenItThrows() throws Exception {
        TestClient client = new TestClient();
        String name = TestClient.class.getName();

        client.go(client);
        String printed = out.toString();
        int begin = printed.indexOf("Beginning " + name + "...");
        int ran = printed.indexOf("example ran");
        int end = printed.indexOf("End " + name + "...");
        // begin >= 0 proves the opening banner printed; the strict order then also requires the
        // example line and the end banner, since a missing one gives -1 and breaks the chain.
        assertTrue(printed, begin >= 0 && begin < ran && ran < end);

        out.reset();
        client.failure = new IllegalStateException("broken");
        // assertSame shows that go lets the example's exception through unchanged, not wrapped.
        assertSame(client.failure, assertThrows(IllegalStateException.class, () -> client.go(client)));
        assertTrue(out.toString().contains("Beginning " + name + "..."));
        // The end banner appears only when the example returns normally.
        assertFalse(out.toString().contains("End " + name));
    }

    @Test
    public void getInitialContextKeepsItsEnvironmentAndGetConnectionLooksUpThroughIt() throws Exception {
        TestClient client = new TestClient();
        Context context = client.getInitialContext("t3://localhost:7101", BaseClient.DEFAULT_JNDI_FACTORY, "ann", "secret");
        // Each of the four arguments must come back from the context's environment under its
        // standard key.
        assertEquals("t3://localhost:7101", context.getEnvironment().get(Context.PROVIDER_URL));
        assertEquals(BaseClient.DEFAULT_JNDI_FACTORY, context.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY));
        assertEquals("ann", context.getEnvironment().get(Context.SECURITY_PRINCIPAL));
        assertEquals("secret", context.getEnvironment().get(Context.SECURITY_CREDENTIALS));

        context.rebind("ConnectionTestDataSource", dataSource());
        Connection connection = client.getConnection("ConnectionTestDataSource");
        try {
            // The query proves that getConnection found the bound data source and opened a working
            // connection from it.
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT 6 * 7");
            assertTrue(resultSet.next());
            assertEquals(42, resultSet.getInt(1));
        } finally {
            connection.close();
        }
    }

    @Test
    public void lookupLocalHomeReturnsTheBoundHomeAndRethrowsLookupAndCastFailures() throws Exception {
        TestHome home = new TestHome();
        deploy("LocalLookupHome", home);
        deploy("LocalLookupNotAHome", "a string");
        TestClient client = new TestClient();
        Context context = new TestClient().getInitialContext();

        // null selects the overload that takes only a name, so the same three checks run through
        // both overloads.
        for (Context given : new Context[] { null, context }) {
            assertSame(home, lookupLocalHome(client, given, "LocalLookupHome"));
            err.reset();
            NamingException unbound = assertThrows(NameNotFoundException.class,
                    () -> lookupLocalHome(client, given, "LocalLookupUnbound"));
            // The error output must hold exactly the exception's message; err was reset just
            // before, so only this lookup's output counts.
            assertEquals(String.valueOf(unbound.getMessage()), err.toString().trim());
            // A bound String is not an EJBLocalHome, so the lookup is expected to throw
            // ClassCastException.
            assertThrows(ClassCastException.class, () -> lookupLocalHome(client, given, "LocalLookupNotAHome"));
        }
    }

    /** Looks up through the overload with the name alone when no context is given. */
    private static EJBLocalHome lookupLocalHome(BaseClient client, Context given, String name) throws NamingException {
        return given == null ? client.lookupLocalHome(name) : client.lookupLocalHome(given, name);
    }

    @Test
    public void lookupHomeNarrowsToTheHomeClassAndRejectsAnotherClass() throws Exception {
        TestHome home = new TestHome();
        deploy("RemoteLookupHome", home);
        TestClient client = new TestClient();

        assertSame(home, client.lookupHome("RemoteLookupHome", TestHomeInterface.class));
        assertSame(home, client.lookupHome(client.getInitialContext(), "RemoteLookupHome", TestHomeInterface.class));
        // TestHome does not implement Runnable, so narrowing to it must fail.
        assertThrows(ClassCastException.class, () -> client.lookupHome("RemoteLookupHome", Runnable.class));
    }

    @Test
    public void getObjAndGetLocalObjCreateTheBeanThroughTheHome() throws Exception {
        TestHome home = new TestHome();
        deploy("CreateHome", home);
        deploy("CreateNoCreateHome", new NoCreateHome());
        TestClient client = new TestClient();
        Context context = client.getInitialContext();

        assertSame(home.bean, client.getObj("CreateHome", TestHomeInterface.class));
        assertSame(home.bean, client.getLocalObj("CreateHome"));
        // The client's context after the creates is the one getInitialContext returned above, so
        // these calls reuse the held context rather than making another.
        assertSame(context, client.ctx);

        // NoCreateHome has create only by inheritance, and the test expects NoSuchMethodException
        // as the cause, so create is found only when the bound object's own class declares it.
        assertCause(NoSuchMethodException.class, () -> client.getObj("CreateNoCreateHome", TestHomeInterface.class));
        assertCause(NoSuchMethodException.class, () -> client.getLocalObj("CreateNoCreateHome"));

        home.failure = new IllegalStateException("create failed");
        assertCause(InvocationTargetException.class, () -> client.getObj("CreateHome", TestHomeInterface.class));
        assertCause(InvocationTargetException.class, () -> client.getLocalObj("CreateHome"));
    }

    private static void assertCause(Class<?> cause, ThrowingRunnable call) {
        // An EJBException is required, and its cause must be an instance of the given class; on
        // failure the message shows the actual cause.
        EJBException e = assertThrows(EJBException.class, call);
        assertTrue(String.valueOf(e.getCause()), cause.isInstance(e.getCause()));
    }

    @Test
    public void cleanupClosesWhatIsGivenEvenWhenAnEarlierCloseThrows() throws Exception {
        TestClient client = new TestClient();
        JdbcDataSource dataSource = dataSource();

        Connection connection = dataSource.getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery("SELECT 1");
        // Three cases follow: all three resources, no result set, and only a connection; a null
        // argument is skipped without error.
        client.cleanup(resultSet, statement, connection);
        assertTrue(resultSet.isClosed() && statement.isClosed() && connection.isClosed());

        connection = dataSource.getConnection();
        statement = connection.createStatement();
        client.cleanup(null, statement, connection);
        assertTrue(statement.isClosed() && connection.isClosed());

        connection = dataSource.getConnection();
        client.cleanup(null, null, connection);
        assertTrue(connection.isClosed());

        Connection lastConnection = dataSource.getConnection();
        Statement lastStatement = lastConnection.createStatement();
        SQLException closeFailure = new SQLException("close failed");
        // The proxy throws the SQLException from every method, close included; since close
        // declares SQLException, it reaches cleanup as it is, not wrapped.
        ResultSet failing = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ResultSet.class }, (proxy, method, args) -> { throw closeFailure; });
        assertSame(closeFailure, assertThrows(SQLException.class, () -> client.cleanup(failing, lastStatement, lastConnection)));
        // cleanup must rethrow the close failure only after still closing the statement and the
        // connection.
        assertTrue(lastStatement.isClosed() && lastConnection.isClosed());
    }

    @Test
    public void getDisplayDateFormatsADateAndGivesEmptyForNull() {
        Locale locale = Locale.getDefault();
        // The expected text has an English AM/PM marker, so the default locale is pinned to US and
        // restored in finally.
        Locale.setDefault(Locale.US);
        try {
            Calendar calendar = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 7, 9);
            calendar.set(Calendar.MILLISECOND, 45);
            TestClient client = new TestClient();
            // The expected text has a two-digit month and day, an unpadded hour, and milliseconds
            // after the seconds with a colon, so a millisecond value of 45 prints as 45.
            assertEquals("03/05/2026 2:07:09:45 PM", client.getDisplayDate(calendar.getTime()));
            // A null date gives the empty string rather than an exception.
            assertEquals("", client.getDisplayDate(null));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void paramsSetThroughOneClientAreSeenByAnother() {
        TestClient client = new TestClient();
        String url = client.params.getUrl();
        try {
            client.params.setUrl("t3://localhost:7202");
            // A fresh client reads the URL just set, so params is shared by all clients rather
            // than held per instance.
            assertEquals("t3://localhost:7202", new TestClient().params.getUrl());
        } finally {
            // Restoring the URL keeps later tests, which read the shared params, on the original
            // value.
            client.params.setUrl(url);
        }
    }
}
