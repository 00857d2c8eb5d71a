package co.torvizo.mobiletoken;

/**
 * Interface for reacting to token request actions.
 */
interface TokenListener extends java.io.Serializable {
    /**
     * Called when a token has been created.
     * @param token Created token.
     */
    void tokenCreated(TorvizoToken token);

    /**
     * Called when the tokenization request has encountered an error.
     * @param error Error that has occurred.
     */
    void tokenizationError(TorvizoTokenizationError error);
}
