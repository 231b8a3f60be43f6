package exception;

/**
 * The phone would not give the hotspot configuration.
 */
public class WifiConfigException extends RuntimeException {
    public WifiConfigException(Throwable cause) {
        super(cause);
    }
}
