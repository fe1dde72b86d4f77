package app.net;

/**
 * The HTTP verb of an ApiRequest.
 */
public enum HttpMethod {
    /**
     * ResetPasswordTask sends anything other than POST, PUT or DELETE as GET, including a null
     * method.
     */
    GET,
    POST,
    PUT,
    DELETE
}
