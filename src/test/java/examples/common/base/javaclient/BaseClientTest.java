package examples.common.base.javaclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BaseClientTest {

    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A client subclass whose example logs one line, or throws when it is given an exception. */
    static class TestClient extends BaseClient {
        Exception failure;

        protected void executeExample() throws Exception {
            log("example ran");
            if (failure != null)
                throw failure;
        }
    }

    @Before
    public void captureOut() {
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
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
        assertTrue(printed, begin >= 0 && begin < ran && ran < end);

        out.reset();
        client.failure = new IllegalStateException("broken");
        try {
            client.go(client);
            fail("the example's exception should reach the caller");
        } catch (IllegalStateException e) {
            assertSame(client.failure, e);
        }
        assertTrue(out.toString().contains("Beginning " + name + "..."));
        assertFalse(out.toString().contains("End " + name));
    }
}
