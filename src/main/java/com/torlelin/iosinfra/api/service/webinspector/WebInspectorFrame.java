/*
 * Mutable record of one frame's attributes: ids, parent page, execution context, loader, URL, MIME
 * type, name and security origin.
 */
package com.torlelin.iosinfra.api.service.webinspector;

public class WebInspectorFrame {

	public static final String MAIN_FRAME_ID = "0.1"; 
	
    /**
     * This field and id are private and have no accessors here, unlike the public fields below.
     */
    private String frameId;
    
    private String id;
    
    public int parentPageID;
    
    public String executionContextName;

    public String executionContextId;
    
    public String mimeType;
    
    public String loaderId;
    
    public String url;
    
    public String parentId;
    
    public String name;
    
    public String securityOrigin;
}
