package co.torvizo.mobiletoken;

/**
 * Class used to hold the results of an HTTP POST response.
 */
class TokenResponse {
    /**
     * Holds the HTTP status, or -1 when the request threw.
     */
    public int statusCode;
    public boolean success;
    public String body;
}
