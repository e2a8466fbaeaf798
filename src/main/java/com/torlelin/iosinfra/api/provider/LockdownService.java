/*
 * Wraps a lockdown connection to one device: it reads and writes property values, starts a session
 * that later calls reuse once it succeeds, and starts services that carry the device's info.
 * startSession uses double-checked locking on a volatile session ID so concurrent callers share
 * one session, and it loads the pair record from the device store if none was supplied. Values
 * arrive as dd-plist objects and are converted to Java types, reflectively when a target type is
 * given. Failures of the underlying client are wrapped in AppleDeviceServiceException.
 */
package com.torlelin.iosinfra.api.provider;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.torlelin.iosinfra.api.service.AppleDeviceService;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceException;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.api.service.LockdownPairRecord;
import com.torlelin.iosinfra.lockdown.LockdownClient;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class LockdownService implements AppleDeviceService {

    private final LockdownClient lockdownClient;

    /**
     * May be null at construction; startSession then reads the record from AppleDeviceStore on
     * first use, and setPairRecord can replace it.
     */
    private NSDictionary pairRecord;

    /**
     * Volatile so the unsynchronized first read in startSession sees a session ID published by
     * another thread; null means no session has been started yet.
     */
    private volatile String sessionID = null;

    private final Object sessionLock = new Object();

    public LockdownService(LockdownClient lockdownClient, NSDictionary pairRecord) {
        this.lockdownClient = lockdownClient;
        this.pairRecord = pairRecord;
    }

    public void startSession() throws AppleDeviceServiceException {
        // Fast path: once a session exists, callers return without taking the lock.
        String localSessionID = sessionID;

        if (localSessionID == null) {
            synchronized (sessionLock) {
                // Re-read under the lock so a thread that waited while another started the session
                // does not start a second one.
                localSessionID = sessionID;
                if (localSessionID == null) {
                    try {
                        if(null == pairRecord)
                            pairRecord = AppleDeviceStore.INTERNAL_INSTANCE.readPairRecord(lockdownClient.getDevice());
                        sessionID = lockdownClient.startSession(pairRecord);
                    } catch (Exception e) {
                        throw new AppleDeviceServiceException(e);
                    }
                }
            }
        }
    }

    public <T> T getValue(String propertyKey, String propertyDomain,
                          Class<T> type, Type... generics) throws AppleDeviceServiceException {
        try {
            NSObject prop = lockdownClient.getValue(propertyKey, propertyDomain);
            if (prop == null)
                return null;
            // Reflective conversion runs only when a concrete target type is requested; null or
            // Object.class uses plain toJavaObject, for example supportedLanguages passes
            // List.class with String.class as the element type.
            if (type != null && type != Object.class) {
                // dd-plist keeps its generic conversion private
                Method toJavaObject = NSObject.class.getDeclaredMethod("toJavaObject", NSObject.class, Class.class, Type[].class);
                toJavaObject.setAccessible(true);
                return (T) toJavaObject.invoke(prop, prop, type, generics);
            } else
                return (T) prop.toJavaObject();
        } catch (Exception e) {
            throw new AppleDeviceServiceException(e);
        }
    }

    public Object getValue(String propertyKey, String propertyDomain) throws AppleDeviceServiceException {
        return getValue(propertyKey, propertyDomain, Object.class);
    }

    /**
     * Asks for no key and no domain, then casts the converted result to a map; a value that is not
     * a map makes this throw ClassCastException, which is not wrapped.
     */
    public Map<String, String> getInfo() throws AppleDeviceServiceException {
        return (Map) getValue(null, null);
    }

    public void setValue(String key, String domain, Object value) throws AppleDeviceServiceException {
        try {
            lockdownClient.setValue(key, domain, value);
        } catch (Exception e) {
            throw new AppleDeviceServiceException(e);
        }
    }

    public boolean devToolsAvailable() throws AppleDeviceServiceException {
        return getValue("DevToolsAvailable", "com.apple.mobile.internal").equals("Standard");
    }

    public boolean isSetupDone() throws AppleDeviceServiceException {
        Map<String, String> purpleBuddy = (Map) getValue(null, "com.apple.PurpleBuddy");
        Object setupDone = purpleBuddy.get("SetupDone");
        // Comparing toString() against "true" accepts both a Boolean true and the string "true"; a
        // missing SetupDone key counts as not done.
        return null != setupDone && "true".equals(setupDone.toString());
    }

    public String productVersion() throws AppleDeviceServiceException {
        return getValue("ProductVersion", null).toString();
    }

    public boolean passwordProtected() throws AppleDeviceServiceException {
        // Uses the typed path with Boolean.class, and the result is unboxed to the primitive
        // return type.
        return getValue("PasswordProtected", null, Boolean.class);
    }

    public boolean activated() throws AppleDeviceServiceException {
        return getValue("ActivationState", null).equals("Activated");
    }

    public List<String> supportedLanguages() throws AppleDeviceServiceException {
        return getValue("SupportedLanguages", "com.apple.international", List.class, String.class);
    }

    public List<String> supportedRegions() throws AppleDeviceServiceException {
        return getValue("SupportedLocales", "com.apple.international", List.class, String.class);
    }

    @Override
    public void close() {
        // Closes the underlying client; the cached session ID is not cleared, so a later
        // startSession on this instance would not start a new session.
        lockdownClient.close();
    }

    /**
     * A trusted start first makes sure a session exists, then the service is started and its spec
     * gets the map from getInfo(), which costs one extra property read per call.
     */
    DeviceServiceSpec startService(String identifier, boolean trusted) throws Exception {
        if (trusted)
            startSession();
        return lockdownClient.startService(identifier, false).setDeviceInfo(getInfo());
    }

    public boolean checkConnection() {
        return lockdownClient.isActive();
    }

    public void setPairRecord(LockdownPairRecord pairRecord) {
        // Replaces the stored dictionary; a session that has already started keeps running, since
        // startSession only reads the record while sessionID is null.
        this.pairRecord = pairRecord.asDictionary();
    }
}
