// Stand-in for the interface that Realm's annotation processor generates for FMSNotificationMessage,
// because the real Realm (processor, bytecode transformer and native library) cannot run here.
// It declares the accessors that FMSNotificationMessage implements.
package io.realm;

import java.util.Date;

public interface com_zalnolin_fmslib_notifications_FMSNotificationMessageRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String id);

    Date realmGet$sentDate();

    void realmSet$sentDate(Date sentDate);

    String realmGet$url();

    void realmSet$url(String url);

    String realmGet$message();

    void realmSet$message(String message);

    Date realmGet$lastReadDate();

    void realmSet$lastReadDate(Date lastReadDate);
}
