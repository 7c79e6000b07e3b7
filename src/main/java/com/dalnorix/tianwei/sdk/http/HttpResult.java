/*
 * Pairs an HTTP call's outcome code with the response body text; each Result constant carries a
 * fixed int code that to() returns.
 */
package com.dalnorix.tianwei.sdk.http;

public class HttpResult {
    public final String data;
    public final Result code;
    public enum Result {
        SUCCESS(0),
        FAIL(1),
        NO_NETWORK(30),
        NO_DATA(31),
        DATA_ERROR(32),
        PARAM_ERROR(33),
        CONNECT_FAIL(34),
        PARSE_ERROR(35),
        CONNECT_TIMEOUT(36),
        SOCKET_TIMEOUT(37),

        CONNECT_IO(38),
        CONNECT_PROTOCOL(39),
        ;
        private final int value;
        Result(int value) {
            this.value = value;
        }

        /**
         * Returns the int given to this constant's constructor, e.g. 37 for SOCKET_TIMEOUT.
         */
        public int to() {
            return value;
        }
    }

    public HttpResult(Result code, String data) {
        this.code = code;
        this.data = data;
    }
}
