/*
 * Sends a JSON tokenization request as an HTTPS POST on a background AsyncTask and reports the
 * outcome to a listener. doInBackground does the network I/O and packs the status code, success
 * flag and body into a TokenResponse. onPostExecute hands that to handleResponse, which maps a
 * failure to an error code or turns a success body into a token. The listener field must be set
 * before the task runs, because handleResponse calls it without a check.
 */
package co.torvizo.mobiletoken;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client for tokenizing payment information.
 */
class TokenClient {
    /**
     * Each executed task ends in exactly one callback on this listener: tokenCreated or
     * tokenizationError.
     */
    TokenListener listener;

    /**
     * Handles any response and errors returned from the HTTP request.
     * @param response Result from HTTP POST.
     */
    private void handleResponse(TokenResponse response) {

        // On failure only the status code picks the error and the body is ignored: 400 gives
        // VALIDATION_ERROR, 401 or 403 gives AUTHENTICATION_ERROR, -1 gives CONNECTION_ERROR, and
        // anything else, such as 404 or 500, gives UNKNOWN_ERROR.
        if (!response.success) {

            TorvizoTokenizationError error = new TorvizoTokenizationError();
            switch (response.statusCode) {
                case 400:
                    error.errorCode = TorvizoTokenizationError.ErrorCodes.VALIDATION_ERROR;
                    error.errorMessage = "Failed to tokenize.";
                    break;
                case 401:
                case 403:
                    error.errorCode = TorvizoTokenizationError.ErrorCodes.AUTHENTICATION_ERROR;
                    error.errorMessage = "Authentication failed.";
                    break;
                // -1 is not an HTTP status; doInBackground sets it whenever the request throws.
                case -1:
                    error.errorCode = TorvizoTokenizationError.ErrorCodes.CONNECTION_ERROR;
                    error.errorMessage = "Failed to communicate with Monetary Token API.";
                    break;
                default:
                    error.errorCode = TorvizoTokenizationError.ErrorCodes.UNKNOWN_ERROR;
                    error.errorMessage = "A server error has occurred.";
            }
            listener.tokenizationError(error);
        } else {
            // The token is built from the whole response text, with line breaks removed by the
            // reader loop.
            TorvizoToken token = new TorvizoToken(response.body);
            listener.tokenCreated(token);
        }
    }

    /**
     * Async process that tokenizes the given request.
     */
    class TokenPostTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] args) {
            // The arguments are positional: URL, Authorization header value, then JSON body. These
            // casts sit outside the try, so a wrong type fails the task instead of becoming a
            // CONNECTION_ERROR.
            String url = (String) args[0];
            String authToken = (String) args[1];
            String post = (String) args[2];

            TokenResponse response = new TokenResponse();

            try {
                final URL urlObj = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();

                connection.setRequestProperty("Authorization", authToken);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("POST");
                // Reads wait at most 10 s and connecting at most 15 s; a timeout throws and ends
                // up as status -1.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStreamWriter osr = new OutputStreamWriter(connection.getOutputStream());
                osr.write(post);
                osr.flush();

                response.statusCode = connection.getResponseCode();

                BufferedReader br;
                // Integer division makes any 2xx code a success, for example 201 / 100 == 2.
                if (response.statusCode / 100 == 2) {
                    response.success = true;
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    response.success = false;
                    // An error status with no body has no error stream; it reads as an empty body.
                    InputStream errorStream = connection.getErrorStream();
                    br = new BufferedReader(new InputStreamReader(
                            errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                }

                // readLine strips line terminators, so a multi-line body is joined with no
                // separators.
                String read = "";
                while(true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    read += line;
                }
                response.body = read;

                br.close();
                connection.disconnect();

            } catch (Exception ex) {
                // Any failure, whether a bad URL, a timeout or an I/O error, overwrites a status
                // code that was already read with -1.
                response.success = false;
                response.statusCode = -1;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so listener callbacks may update the UI.
            TokenResponse response = (TokenResponse) result;
            handleResponse(response);
        }
    }
}
