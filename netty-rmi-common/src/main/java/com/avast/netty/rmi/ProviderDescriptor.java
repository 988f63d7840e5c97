/*
 * Immutable key pairing an interface class with an instance name; equals and hashCode both use the
 * two fields, so it can key hash maps and sets.
 */
package com.avast.netty.rmi;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class ProviderDescriptor {
    private final Class<?> interfaceClass;
    private final String instanceName;

    public ProviderDescriptor(Class<?> interfaceClass, String instanceName) {
        Preconditions.checkArgument ( interfaceClass != null, "interfaceClass parameter must not be null." );
        // An empty name is rejected as well as null, so equals and hashCode never meet a null
        // field.
        Preconditions.checkArgument ( instanceName != null && !instanceName.isEmpty(), "instanceName parameter must not be null nor empty." );
        this.interfaceClass = interfaceClass;
        this.instanceName = instanceName;
    }

    public ProviderDescriptor(Class<?> interfaceClass) {
        // Defaults the instance name to the interface's fully qualified name; a null class passes
        // null, and the interface check fails first with its own message.
        this ( interfaceClass, interfaceClass != null ? interfaceClass.getName() : null );
    }

    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }
    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper( this )
                .add( "interfaceClass", interfaceClass )
                .add( "instanceName", instanceName)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a plain
        // ProviderDescriptor.
        if (o == null || getClass() != o.getClass()) return false;

        ProviderDescriptor that = (ProviderDescriptor) o;

        if (!instanceName.equals(that.instanceName)) return false;
        if (!interfaceClass.equals(that.interfaceClass)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = interfaceClass.hashCode();
        // Combines the same two fields that equals compares, using the usual multiplier of 31, so
        // equal descriptors hash alike.
        result = 31 * result + instanceName.hashCode();
        return result;
    }
}
