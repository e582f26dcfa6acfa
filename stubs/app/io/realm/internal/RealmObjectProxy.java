// Stand-in for Realm's generated-proxy marker (io.realm.internal), because the real Realm needs
// its native library, which cannot load here. The in-memory stand-in makes no proxies, so no
// object implements this; model constructors only test for it.
package io.realm.internal;

public interface RealmObjectProxy {
    /**
     * Realm's interface also declares realmGet$proxyState.
     */
    void realm$injectObjectContext();
}
