/*
 * Serializable, named group of auth methods with a priority. The priority is stored but has no
 * getter, and the methods list is kept as passed.
 */
package com.quanoren.aw.android.api;

import java.io.Serializable;
import java.util.List;

public class Realm implements  Serializable {

    private String name;
    private long priority;
    private List<AuthMethod> methods;

    public Realm(String name, long priority, List<AuthMethod> methods) {
        this.name = name;
        this.priority = priority;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public List<AuthMethod> getMethods() {
        return methods;
    }
}
