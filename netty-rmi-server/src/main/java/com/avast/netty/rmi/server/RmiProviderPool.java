/*
 * Holds the server's provider objects, unnamed ones in a list and named ones keyed by descriptor,
 * and resolves a requested descriptor to the object that should serve it. After configuration is
 * injected, init compares the providers pair by pair and fails startup if two could serve the same
 * request. A lookup tries an exact named match first, then the first unnamed provider whose class
 * fits. Each hit is stored in a concurrent cache, so later calls with the same descriptor skip the
 * search.
 */
package com.avast.netty.rmi.server;

import com.avast.netty.rmi.ProviderDescriptor;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

@ConfigBean
public class RmiProviderPool {

    @ConfigProperty
    private List<Object> providers = Lists.newArrayList();

    @ConfigProperty
    private Map<ProviderDescriptor, Object> namedProviders = new HashMap<ProviderDescriptor, Object>();

    /**
     * Filled lazily by searchProvider; failed lookups are never stored, so they repeat the full
     * search each time.
     */
    private final Map<ProviderDescriptor, RmiProvider> providerMap = new ConcurrentHashMap<ProviderDescriptor, RmiProvider>();

    @PostConstruct
    public void init() {
        checkProvidersNotSame();
    }

    private void checkProvidersNotSame() {
        for (Object currentProvider : providers) {
            RmiProvider currentRmiProvider = new RmiProvider(currentProvider);

            for (Object providerToBeCompared : providers) {
                RmiProvider rmiProviderToBeCompared = new RmiProvider(providerToBeCompared);
                // Skips only the identical reference; both orders of each pair are checked, so a
                // subclass and its superclass conflict in one of the two directions.
                if (currentProvider != providerToBeCompared) {
                    checkProvidersCannotHandleSameRequest(currentRmiProvider, rmiProviderToBeCompared);
                }
            }
        }

        for (Map.Entry<ProviderDescriptor, Object> currentProviderEntry : namedProviders.entrySet()) {
            RmiProvider currentRmiProvider = new RmiProvider(currentProviderEntry.getValue(), currentProviderEntry.getKey().getInstanceName());
            for (Map.Entry<ProviderDescriptor, Object> providerEntryToBeCompared : namedProviders.entrySet()) {
                // Entries are compared by reference, so each named provider is skipped only
                // against itself.
                if (currentProviderEntry != providerEntryToBeCompared) {
                    RmiProvider providerToBeCompared = new RmiProvider(providerEntryToBeCompared.getValue(), providerEntryToBeCompared.getKey().getInstanceName());
                    checkProvidersCannotHandleSameRequest(currentRmiProvider, providerToBeCompared);
                }
            }

            // A named provider clashes with an unnamed one only if its descriptor's instance name
            // is null, since a non-null name never equals the unnamed side's null.
            for (Object providerToBeCompared : providers) {
                RmiProvider rmiProviderToBeCompared = new RmiProvider(providerToBeCompared);
                checkProvidersCannotHandleSameRequest(currentRmiProvider, rmiProviderToBeCompared);
            }
        }
    }

    private void checkProvidersCannotHandleSameRequest(RmiProvider firstProvider, RmiProvider secondProvider) {
        if (firstProvider.canHandleRequest(secondProvider)) {
            throw new IllegalArgumentException(String.format("The following providers can handle the same request, which could lead to unpredicted behavior: [%s, %s].",
                    firstProvider, secondProvider));
        }
    }

    public Object getProvider(ProviderDescriptor providerDescriptor) {
        RmiProvider rmiProvider = providerMap.get(providerDescriptor);
        Object providerInstance;
        if (rmiProvider == null || rmiProvider.getInstance() == null) {
            providerInstance = searchProvider(providerDescriptor);
        } else {
            providerInstance = rmiProvider.getInstance();
        }
        return providerInstance;
    }

    private Object searchProvider(ProviderDescriptor providerDescriptor) {
        // Exact key lookup, so a named provider is reachable only through a descriptor equal to
        // its key.
        Object provider = namedProviders.get(providerDescriptor);
        if (provider != null) {
            providerMap.put(providerDescriptor, new RmiProvider(provider, providerDescriptor.getInstanceName()));
            return provider;
        }

        // Unnamed providers carry a null name, so any requested name is accepted here and list
        // order decides which matching entry wins.
        for (Object currentProvider : providers) {
            RmiProvider currentRmiProvider = new RmiProvider(currentProvider);
            if (currentRmiProvider.canHandleRequest(providerDescriptor)) {
                providerMap.put(providerDescriptor, currentRmiProvider);
                return currentRmiProvider.getInstance();
            }
        }

        // Nothing is cached in this case; the request handler turns the null into an error.
        return null;
    }
}
