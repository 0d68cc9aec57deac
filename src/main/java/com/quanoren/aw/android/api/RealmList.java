/*
 * Serializable holder for a list of realms, kept and returned exactly as passed.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.List;

public class RealmList implements  Serializable {

    private List<Realm> realms;

    public RealmList(List<Realm> realms) {
        this.realms = realms;
    }

    public List<Realm> getRealms() {
        return realms;
    }
}
