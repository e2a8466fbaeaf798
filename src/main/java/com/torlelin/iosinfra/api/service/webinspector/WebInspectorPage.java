/*
 * Holds one page entry's title, type, URL and numeric identifier. The getters and setters are
 * named in the WIR…Key form while the fields keep short names, so anything that maps by property
 * name sees the WIR names. toString reduces a page to its identifier.
 */
package com.torlelin.iosinfra.api.service.webinspector;

public class WebInspectorPage {
    private String title;
    private String type;
    private String url;
    private Integer pageIdentifier;

    public String getWIRTitleKey() {
        return title;
    }

    public void setWIRTitleKey(String WIRTitleKey) {
        this.title = WIRTitleKey;
    }

    public String getWIRTypeKey() {
        return type;
    }

    public void setWIRTypeKey(String WIRTypeKey) {
        this.type = WIRTypeKey;
    }

    public String getWIRURLKey() {
        return url;
    }

    public void setWIRURLKey(String WIRURLKey) {
        this.url = WIRURLKey;
    }

    public Integer getWIRPageIdentifierKey() {
        return pageIdentifier;
    }

    public void setWIRPageIdentifierKey(Integer WIRPageIdentifierKey) {
        this.pageIdentifier = WIRPageIdentifierKey;
    }


    @Override
    public String toString() {
        // Unboxes nothing, but calls toString on the field, so it throws NullPointerException when
        // the identifier was never set.
        return pageIdentifier.toString();
    }
}
