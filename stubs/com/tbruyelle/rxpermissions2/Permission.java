// Stand-in for RxPermissions' Permission (the library is not served by Maven Central): one
// runtime permission and whether it is granted.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
