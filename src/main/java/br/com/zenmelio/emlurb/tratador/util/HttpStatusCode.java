/*
 * Named HTTP status codes checked against Volley error responses.
 */
package br.com.zenmelio.emlurb.tratador.util;

public class HttpStatusCode {

    // 401 Unauthorized
    public static final int HTTP_STATUS_CODE_UNAUTHORIZED = 401;

}
