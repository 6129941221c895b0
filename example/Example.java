import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;

/**
 * The host program's part: it only logs. Log4j builds and starts the appender from
 * example/log4j2.xml, and its shutdown hook stops it at exit, which sends what is left.
 */
public class Example {

    private static final Logger LOG = LogManager.getLogger(Example.class);

    public static void main(String[] args) {
        LOG.info("Checkout service started");
        ThreadContext.put("requestId", "req-7");
        LOG.warn("Slow response from the inventory service");
        ThreadContext.clearMap();
        LOG.info(MarkerManager.getMarker("AUDIT"),
                "Payment for order 1042 by alice with card 4111-1111-1111-1111, receipt to alice@example.com");
        LOG.error("Could not send the receipt", new IllegalStateException("mail server refused the connection"));
        LOG.info("healthcheck ok");
    }
}
