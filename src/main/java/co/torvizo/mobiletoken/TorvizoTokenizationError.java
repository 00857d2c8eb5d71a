package co.torvizo.mobiletoken;

/**
 * Error reported when a token could not be created.
 */
public class TorvizoTokenizationError implements java.io.Serializable {
    public ErrorCodes errorCode;
    public String errorMessage;

    public enum ErrorCodes {
        CONNECTION_ERROR,
        AUTHENTICATION_ERROR,
        VALIDATION_ERROR,
        UNKNOWN_ERROR
    }
}
