/*
 * Mutable bean describing one application: automation flag, active state, readiness, identifier,
 * proxy flag, name, bundle identifier and host identifier. Each private field is reached only
 * through a getter and setter pair named after a WIR…Key, so property-based mapping by name sees
 * those key names rather than the field names. Every field is a boxed type and starts out null.
 * toString returns only the application identifier.
 */
package com.torlelin.iosinfra.api.service.webinspector;

public class WebinspectorApplication {
    /**
     * Boxed Boolean flags stay null until set, so unboxing a getter result straight into a boolean
     * throws NullPointerException when the value is absent.
     */
    private Boolean remoteAutomationEnabled;
    /**
     * An Integer rather than a Boolean like its neighbours, so it can hold values other than two
     * states, and it is null when unset.
     */
    private Integer isApplicationActive;
    private Boolean isApplicationReady;
    private String applicationIdentifier;
    private Boolean isApplicationProxy;
    private String applicationName;
    private String applicationBundleIdentifier;
    private String hostApplicationIdentifier;

    public Boolean getWIRRemoteAutomationEnabledKey() {
        return remoteAutomationEnabled;
    }

    public void setWIRRemoteAutomationEnabledKey(Boolean isRemoteAutomationEnabled) {
        this.remoteAutomationEnabled = isRemoteAutomationEnabled;
    }

    public Integer getWIRIsApplicationActiveKey() {
        return isApplicationActive;
    }

    public void setWIRIsApplicationActiveKey(Integer isApplicationActive) {
        this.isApplicationActive = isApplicationActive;
    }

    public Boolean getWIRIsApplicationReadyKey() {
        return isApplicationReady;
    }

    public void setWIRIsApplicationReadyKey(Boolean isApplicationReady) {
        this.isApplicationReady = isApplicationReady;
    }

    public String getWIRApplicationIdentifierKey() {
        return applicationIdentifier;
    }

    public void setWIRApplicationIdentifierKey(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    public Boolean getWIRIsApplicationProxyKey() {
        return isApplicationProxy;
    }

    public void setWIRIsApplicationProxyKey(Boolean isApplicationProxy) {
        this.isApplicationProxy = isApplicationProxy;
    }

    public String getWIRApplicationNameKey() {
        return applicationName;
    }

    public void setWIRApplicationNameKey(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getWIRApplicationBundleIdentifierKey() {
        return applicationBundleIdentifier;
    }

    public void setWIRApplicationBundleIdentifierKey(String applicationBundleIdentifier) {
        this.applicationBundleIdentifier = applicationBundleIdentifier;
    }

    public String getWIRHostApplicationIdentifierKey() {
        return hostApplicationIdentifier;
    }

    public void setWIRHostApplicationIdentifierKey(String hostApplicationIdentifier) {
        this.hostApplicationIdentifier = hostApplicationIdentifier;
    }

    @Override
    public String toString() {
        // Returns the field directly, so the result is null when no identifier was set.
        return applicationIdentifier;
    }
}
