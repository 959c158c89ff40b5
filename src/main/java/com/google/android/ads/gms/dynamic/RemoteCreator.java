/*
 * Finds the services package, loads the class named at construction from that package's code,
 * makes one instance of it, and lets the subclass turn it into its own type through b. The result
 * is cached for each creator. A failure caches nothing, so the next call of a repeats the whole
 * lookup.
 */
package com.google.android.ads.gms.dynamic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;

/**
 * Creates an object of the services package: loads the named class from that package's code,
 * makes one instance of it (a binder) and hands it to b(IBinder), once per creator.
 */
public abstract class RemoteCreator<T> {
    static final String SERVICES_PACKAGE = "com.google.android.ads.gms";

    private final String className;
    /**
     * Stays null until a call of a gets a result from b. After that, every call returns it without
     * loading the class again.
     */
    private T creator;

    protected RemoteCreator(String className) {
        this.className = className;
    }

    protected abstract T b(IBinder binder);

    protected final T a(Context context) throws RemoteCreatorException {
        if (creator == null) {
            Context remote;
            try {
                // CONTEXT_INCLUDE_CODE gives this context a class loader over the package's code,
                // which the loadClass call below needs.
                remote = context.createPackageContext(SERVICES_PACKAGE,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RemoteCreatorException("Could not get remote context.", e);
            }
            try {
                // The class needs a no-argument constructor, and its instance must be an IBinder.
                // A missing class or constructor, a constructor that throws, or an instance that
                // is not a binder each ends as the second RemoteCreatorException.
                creator = b((IBinder) remote.getClassLoader().loadClass(className)
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new RemoteCreatorException("Could not instantiate creator.", e);
            }
        }
        return creator;
    }

    public static class RemoteCreatorException extends Exception {
        public RemoteCreatorException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
