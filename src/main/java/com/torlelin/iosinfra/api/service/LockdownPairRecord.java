/*
 * Supplies a pair record as a property list dictionary, the form DeviceServiceSpec stores.
 */
package com.torlelin.iosinfra.api.service;

import com.dd.plist.NSDictionary;

public interface LockdownPairRecord {
    NSDictionary asDictionary();
}
