/*
 * Holds the error part of a JSON-RPC message, meaning its numeric code, text and optional extra
 * data, together with named error code constants.
 */
package com.torlelin.iosinfra.api.service.webinspector;

public class JsonRPCError {

    /**
     * Each constant is an int boxed into an Integer and typed as Number, so compare it with equals
     * and not ==, because boxed values outside the small cache are separate objects.
     */
    public static final Number PARSE_ERROR_NOT_WELL_FORMED = -32700;
    public static final Number PARSE_ERROR_UNSUPPORTED_ENCODING = -32701;
    public static final Number PARSE_ERROR_INVALID_CHAR_FOR_ENCODING = -32702;
    public static final Number SERVER_ERROR_INVALID_RPC= -32600;
    //Called method is not known by remote end
    public static final Number SERVER_ERROR_METHOD_NOT_FOUND = -32601;

    public static final Number SERVER_ERROR_INVALID_METHOD_PARAMS = -32602;

    public static final Number SERVER_ERROR_INTERNAL_RPC_ERROR = -32603;

    public static final Number APPLICATION_ERROR = -32500;

    public static final Number SYSTEM_ERROR = -32400;

    public static final Number TRANSPORT_ERROR = -32300;

    public Integer code;
    public String message;
    public Object data;
}
