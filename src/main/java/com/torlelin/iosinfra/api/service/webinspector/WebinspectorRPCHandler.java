/*
 * Callback interface in which each of the seven methods is an empty default, so an implementer
 * overrides only the events it needs. Four methods name their arguments with @ParamName WIR…Key
 * strings. The three callbacks that take a single WebinspectorApplication carry no such
 * annotation.
 */
package com.torlelin.iosinfra.api.service.webinspector;

import com.torlelin.iosinfra.api.annotations.ParamName;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceHandler;

import java.util.Map;

public interface WebinspectorRPCHandler extends AppleDeviceServiceHandler {
    default void reportConnectedDriverList(@ParamName("WIRDriverDictionaryKey") Map<String, Object> drivers) {

    }

    default void reportConnectedApplicationList(@ParamName("WIRApplicationDictionaryKey") Map<String, WebinspectorApplication> applications) {

    }

    default void applicationConnected(WebinspectorApplication applications) {

    }

    default void applicationDisconnected(WebinspectorApplication applications) {

    }

    default void applicationSentListing(@ParamName("WIRApplicationIdentifierKey") String appId, @ParamName("WIRListingKey") Map<String, WebInspectorPage> listing) {

    }

    default void applicationUpdated(WebinspectorApplication application) {

    }

    /**
     * The payload arrives as raw bytes, and decoding it is left to the implementer.
     */
    default void applicationSentData(@ParamName("WIRApplicationIdentifierKey") String appId, @ParamName("WIRMessageDataKey") byte[] messagePayload) {

    }
}
