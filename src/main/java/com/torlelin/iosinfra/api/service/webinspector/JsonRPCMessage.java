/*
 * Mutable holder for one JSON-RPC message, covering the request, result and error fields alike.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import java.util.Map;

public class JsonRPCMessage {

    public String jsonrpc;

    public String method;

    public Map<String, Object> params;

    public Integer id;

    public Map<String, Object> result;

    public JsonRPCError error;
}
