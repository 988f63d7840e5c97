/*
 * Wraps a provider object with an optional instance name and decides whether it fits a requested
 * interface and name. Matching tests the object's runtime class against the requested type, and a
 * null name on this side accepts any requested name. The pool uses the same test both to serve
 * descriptors and to reject overlapping providers at startup.
 */
package com.avast.netty.rmi.server;

import com.avast.netty.rmi.ProviderDescriptor;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class RmiProvider {
    private final Object instance;

    private final String instanceName;

    public RmiProvider(Object instance, String instanceName) {
        Preconditions.checkArgument(instance != null, "instance parameter must not be null.");
        this.instance = instance;
        this.instanceName = instanceName;
    }

    public RmiProvider(Object instance) {
        this(instance, null);
    }

    public Object getInstance() {
        return instance;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public boolean canHandleRequest(ProviderDescriptor providerDescriptor) {
        return canHandleRequest(providerDescriptor.getInterfaceClass(), providerDescriptor.getInstanceName());
    }

    public boolean canHandleRequest(RmiProvider other) {
        // Uses the other provider's concrete class, so this matches when this instance is of that
        // class or of a subclass of it.
        return canHandleRequest(other.getInstance().getClass(), other.getInstanceName());
    }

    private boolean canHandleRequest(Class<?> clazz, String instanceName) {
        // The requested type must be the instance's own class or a supertype of it, for example an
        // interface it implements.
        boolean assignable = clazz.isAssignableFrom(instance.getClass());
        // A requested name of null matches only when this name is also null, because equals(null)
        // returns false.
        boolean instanceNamesEqualOrNull = this.instanceName == null || this.instanceName.equals(instanceName);
        return assignable && instanceNamesEqualOrNull;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("instance", instance)
                .add("instanceName", instanceName)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RmiProvider that = (RmiProvider) o;

        if (!instance.equals(that.instance)) {
            return false;
        }
        if (instanceName != null ? !instanceName.equals(that.instanceName) : that.instanceName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null name adds 0, so a nameless provider hashes to 31 times its instance's hash code.
        int result = instance.hashCode();
        result = 31 * result + (instanceName != null ? instanceName.hashCode() : 0);
        return result;
    }
}
