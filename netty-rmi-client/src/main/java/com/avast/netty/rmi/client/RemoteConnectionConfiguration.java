/*
 * Holds the client's remote-connection settings: timeouts, retry limits, a cap on response frame
 * length, per-address connection limits and eviction timing, plus a list of type wildcard strings.
 * An instance comes from one of three routes: the no-argument constructor with the field defaults
 * (the form the annotations expose to configuration), the copy constructor, or the nested Builder,
 * whose build() hands itself to the Builder constructor. Values are stored exactly as given, with
 * no range or ordering checks anywhere. The wildcard list is the one shared piece of state:
 * setters and the builder keep the caller's list as is, while every constructor and copyFrom copy
 * it.
 */
package com.avast.netty.rmi.client;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration bean for remote connections. Every property is optional, so the field initializers
 * below are the defaults used when the configuration source leaves a property unset.
 */
@ConfigBean
public class RemoteConnectionConfiguration {

    /**
     * 30000 ms is 30 seconds. No code here reads the value, so its effect depends entirely on the
     * code that consumes the getter.
     */
    @ConfigProperty(optional = true)
    private long localTimeoutMillis = 30000;

    /**
     * 5000 ms is 5 seconds.
     */
    @ConfigProperty(optional = true)
    private long retryRelaxPeriodAfterTimeoutMillis = 5000;

    /**
     * Defaults to the largest int value, so the default puts no practical limit on the attempt
     * count.
     */
    @ConfigProperty(optional = true)
    private int retryMaxAttempts = Integer.MAX_VALUE;

    /**
     * Off by default. The builder also starts this at false, so an untouched builder agrees with
     * this default.
     */
    @ConfigProperty(optional = true)
    private boolean randomize = false;

    /**
     * 10 * 1024 * 1024 = 10485760 bytes (10 MiB).
     */
    @ConfigProperty(optional = true)
    private int maxProxyResponseFrameLengthBytes = 10 * 1024 * 1024;

    /**
     * The defaults keep min idle (10) <= max idle (20) <= max total (20). No setter, constructor
     * or the builder checks this ordering.
     */
    @ConfigProperty(optional = true)
    private int minIdleConnectionsPerAddress = 10;

    /**
     * Defaults to 20, the same as the total below, so the default ordering holds with the two
     * upper limits equal.
     */
    @ConfigProperty(optional = true)
    private int maxIdleConnectionsPerAddress = 20;

    /**
     * Nothing stops a setter from putting this below the idle limits, for example total 5 with min
     * idle 10.
     */
    @ConfigProperty(optional = true)
    private int maxTotalConnectionsPerAddress = 20;

    /**
     * Off by default, which also matches the builder's starting value.
     */
    @ConfigProperty(optional = true)
    private boolean testConnectionWhileIdle = false;

    /**
     * 120000 ms = 2 minutes.
     */
    @ConfigProperty(optional = true)
    private long minEvictableIdleConnectionTimeMillis = 120000;

    /**
     * 300000 ms = 5 minutes.
     */
    @ConfigProperty(optional = true)
    private long timeBetweenEvictionRunsMillis = 300000;

    /**
     * A count of 7 per run by default. The builder starts it at 0.
     */
    @ConfigProperty(optional = true)
    private int numTestsPerEvictionRun = 7;

    /**
     * True by default, but the Builder field starts false. A built configuration therefore has
     * blocking off unless blockWhenExhausted(true) or copyFrom sets it.
     */
    @ConfigProperty(optional = true)
    private boolean blockWhenExhausted = true;

    /**
     * 5000 ms is 5 seconds.
     */
    @ConfigProperty(optional = true)
    private long maxWaitMillis = 5000;

    /**
     * XStream type wildcards (for example {@code com.example.api.**}) naming the further types that answers
     * may carry; none by default.
     */
    @ConfigProperty(optional = true)
    private List<String> allowedTypeWildcards = new ArrayList<>();

    /**
     * Keeps the field defaults above. This is the only constructor that does.
     */
    public RemoteConnectionConfiguration() {
    }

    /**
     * Copies every builder field, including any the caller never set. Those arrive as 0 or false,
     * not as the defaults above.
     */
    public RemoteConnectionConfiguration(Builder builder) {
        // Primitive builder values are copied as they stand. Later changes to the builder do not
        // reach this instance.
        this.localTimeoutMillis = builder.localTimeoutMillis;
        this.retryRelaxPeriodAfterTimeoutMillis = builder.retryRelaxPeriodAfterTimeoutMillis;
        this.retryMaxAttempts = builder.retryMaxAttempts;
        this.randomize = builder.randomize;
        this.maxProxyResponseFrameLengthBytes = builder.maxProxyResponseFrameLengthBytes;
        this.minIdleConnectionsPerAddress = builder.minIdleConnectionsPerAddress;
        this.maxIdleConnectionsPerAddress = builder.maxIdleConnectionsPerAddress;
        this.maxTotalConnectionsPerAddress = builder.maxTotalConnectionsPerAddress;
        this.testConnectionWhileIdle = builder.testConnectionWhileIdle;
        this.minEvictableIdleConnectionTimeMillis = builder.minEvictableIdleConnectionTimeMillis;
        this.timeBetweenEvictionRunsMillis = builder.timeBetweenEvictionRunsMillis;
        this.numTestsPerEvictionRun = builder.numTestsPerEvictionRun;
        // When the caller never set this on the builder, it arrives as false, even though the
        // no-argument default is true.
        this.blockWhenExhausted = builder.blockWhenExhausted;
        this.maxWaitMillis = builder.maxWaitMillis;
        // The copy makes later changes to the builder's list invisible here. If the builder holds
        // a null list, new ArrayList throws NullPointerException.
        this.allowedTypeWildcards = new ArrayList<>(builder.allowedTypeWildcards);
    }

    /**
     * Copy constructor. All other fields are primitives and the list of type wildcards is copied, so
     * later changes to either instance do not affect the other.
     */
    public RemoteConnectionConfiguration(RemoteConnectionConfiguration remoteConnectionConfiguration) {
        // Reads the source's fields directly rather than through getters, so overridden getters in
        // a subclass are not consulted. copyFrom below differs on this point.
        this.localTimeoutMillis = remoteConnectionConfiguration.localTimeoutMillis;
        this.retryRelaxPeriodAfterTimeoutMillis = remoteConnectionConfiguration.retryRelaxPeriodAfterTimeoutMillis;
        this.retryMaxAttempts = remoteConnectionConfiguration.retryMaxAttempts;
        this.randomize = remoteConnectionConfiguration.randomize;
        this.maxProxyResponseFrameLengthBytes = remoteConnectionConfiguration.maxProxyResponseFrameLengthBytes;
        this.minIdleConnectionsPerAddress = remoteConnectionConfiguration.minIdleConnectionsPerAddress;
        this.maxIdleConnectionsPerAddress = remoteConnectionConfiguration.maxIdleConnectionsPerAddress;
        this.maxTotalConnectionsPerAddress = remoteConnectionConfiguration.maxTotalConnectionsPerAddress;
        this.testConnectionWhileIdle = remoteConnectionConfiguration.testConnectionWhileIdle;
        this.minEvictableIdleConnectionTimeMillis = remoteConnectionConfiguration.minEvictableIdleConnectionTimeMillis;
        this.timeBetweenEvictionRunsMillis = remoteConnectionConfiguration.timeBetweenEvictionRunsMillis;
        this.numTestsPerEvictionRun = remoteConnectionConfiguration.numTestsPerEvictionRun;
        this.blockWhenExhausted = remoteConnectionConfiguration.blockWhenExhausted;
        this.maxWaitMillis = remoteConnectionConfiguration.maxWaitMillis;
        // Copying only the list object leaves the String elements shared, which is harmless
        // because Strings are immutable. A source whose list was set to null makes this line throw
        // NullPointerException.
        this.allowedTypeWildcards = new ArrayList<>(remoteConnectionConfiguration.allowedTypeWildcards);

    }

    /**
     * Getters and setters do no checking. A negative or zero value is stored and returned
     * unchanged.
     */
    public long getLocalTimeoutMillis() {
        return localTimeoutMillis;
    }

    public void setLocalTimeoutMillis(long localTimeoutMillis) {
        this.localTimeoutMillis = localTimeoutMillis;
    }

    public long getRetryRelaxPeriodAfterTimeoutMillis() {
        return retryRelaxPeriodAfterTimeoutMillis;
    }

    public void setRetryRelaxPeriodAfterTimeoutMillis(long retryRelaxPeriodAfterTimeoutMillis) {
        this.retryRelaxPeriodAfterTimeoutMillis = retryRelaxPeriodAfterTimeoutMillis;
    }

    public int getRetryMaxAttempts() {
        return retryMaxAttempts;
    }

    /**
     * Setting this back to Integer.MAX_VALUE restores the default.
     */
    public void setRetryMaxAttempts(int retryMaxAttempts) {
        this.retryMaxAttempts = retryMaxAttempts;
    }

    public boolean isRandomize() {
        return randomize;
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    public int getMaxProxyResponseFrameLengthBytes() {
        return maxProxyResponseFrameLengthBytes;
    }

    public void setMaxProxyResponseFrameLengthBytes(int maxProxyResponseFrameLengthBytes) {
        this.maxProxyResponseFrameLengthBytes = maxProxyResponseFrameLengthBytes;
    }

    public int getMinIdleConnectionsPerAddress() {
        return minIdleConnectionsPerAddress;
    }

    public void setMinIdleConnectionsPerAddress(int minIdleConnectionsPerAddress) {
        this.minIdleConnectionsPerAddress = minIdleConnectionsPerAddress;
    }

    public int getMaxIdleConnectionsPerAddress() {
        return maxIdleConnectionsPerAddress;
    }

    /**
     * Changing one connection limit alone can break the min idle <= max idle <= max total
     * ordering. Nothing here notices.
     */
    public void setMaxIdleConnectionsPerAddress(int maxIdleConnectionsPerAddress) {
        this.maxIdleConnectionsPerAddress = maxIdleConnectionsPerAddress;
    }

    public int getMaxTotalConnectionsPerAddress() {
        return maxTotalConnectionsPerAddress;
    }

    public void setMaxTotalConnectionsPerAddress(int maxTotalConnectionsPerAddress) {
        this.maxTotalConnectionsPerAddress = maxTotalConnectionsPerAddress;
    }

    public boolean isTestConnectionWhileIdle() {
        return testConnectionWhileIdle;
    }

    public void setTestConnectionWhileIdle(boolean testConnectionWhileIdle) {
        this.testConnectionWhileIdle = testConnectionWhileIdle;
    }

    public long getMinEvictableIdleConnectionTimeMillis() {
        return minEvictableIdleConnectionTimeMillis;
    }

    public void setMinEvictableIdleConnectionTimeMillis(long minEvictableIdleConnectionTimeMillis) {
        this.minEvictableIdleConnectionTimeMillis = minEvictableIdleConnectionTimeMillis;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public boolean isBlockWhenExhausted() {
        return blockWhenExhausted;
    }

    public void setBlockWhenExhausted(boolean blockWhenExhausted) {
        this.blockWhenExhausted = blockWhenExhausted;
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public void setMaxWaitMillis(long maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    /**
     * Returns the live list rather than a copy. Adding a wildcard through it changes this
     * configuration and every holder of the same list.
     */
    public List<String> getAllowedTypeWildcards() {
        return allowedTypeWildcards;
    }

    /**
     * Stores the caller's list by reference, so the caller's later edits show through. A null is
     * accepted here but makes the copy constructor and copyFrom throw NullPointerException.
     */
    public void setAllowedTypeWildcards(List<String> allowedTypeWildcards) {
        this.allowedTypeWildcards = allowedTypeWildcards;
    }

    /**
     * The returned builder starts with every value at 0 or false. To start from the defaults, call
     * copyFrom(new RemoteConnectionConfiguration()) first.
     */
    public static Builder newRemoteConnectionConfiguration() {
        // Each call creates a separate builder, so builders never share state with one another.
        return new Builder();
    }

    /**
     * The builder's primitive fields have no initializers, so build() on an untouched builder gives
     * a 0 ms timeout, 0 retry attempts and 0 connections per address; its list of type wildcards
     * starts empty.
     */
    public static class Builder {

        /**
         * These mirror the outer fields without initializers. Java therefore starts the numbers at
         * 0 and the flags at false.
         */
        private long localTimeoutMillis;
        private long retryRelaxPeriodAfterTimeoutMillis;
        private int retryMaxAttempts;
        private boolean randomize;
        private int maxProxyResponseFrameLengthBytes;
        private int minIdleConnectionsPerAddress;
        private int maxIdleConnectionsPerAddress;
        private int maxTotalConnectionsPerAddress;
        private boolean testConnectionWhileIdle;
        private long minEvictableIdleConnectionTimeMillis;
        private long timeBetweenEvictionRunsMillis;
        private int numTestsPerEvictionRun;
        /**
         * Starts false, the opposite of the outer default.
         */
        private boolean blockWhenExhausted;
        private long maxWaitMillis;
        /**
         * The only builder field with an initializer. It gives build() an empty list to copy
         * instead of a null.
         */
        private List<String> allowedTypeWildcards = new ArrayList<>();

        /**
         * Private, so builders are only created through newRemoteConnectionConfiguration().
         */
        private Builder() {

        }

        /**
         * Overwrites all fifteen fields. Call it before any with* or flag method, or values set
         * earlier are lost.
         */
        public Builder copyFrom(RemoteConnectionConfiguration remoteConnectionConfiguration) {
            // Reads through the getters, so a subclass that overrides them supplies the overridden
            // values. For example, copyFrom(new
            // RemoteConnectionConfiguration()).withRetryMaxAttempts(3).build() yields a 30000 ms
            // timeout, 3 attempts and blocking on.
            this.localTimeoutMillis = remoteConnectionConfiguration.getLocalTimeoutMillis();
            this.retryRelaxPeriodAfterTimeoutMillis = remoteConnectionConfiguration.getRetryRelaxPeriodAfterTimeoutMillis();
            this.retryMaxAttempts = remoteConnectionConfiguration.getRetryMaxAttempts();
            this.randomize = remoteConnectionConfiguration.isRandomize();
            this.maxProxyResponseFrameLengthBytes = remoteConnectionConfiguration.getMaxProxyResponseFrameLengthBytes();
            this.minIdleConnectionsPerAddress = remoteConnectionConfiguration.getMinIdleConnectionsPerAddress();
            this.maxIdleConnectionsPerAddress = remoteConnectionConfiguration.getMaxIdleConnectionsPerAddress();
            this.maxTotalConnectionsPerAddress = remoteConnectionConfiguration.getMaxTotalConnectionsPerAddress();
            this.testConnectionWhileIdle = remoteConnectionConfiguration.isTestConnectionWhileIdle();
            this.minEvictableIdleConnectionTimeMillis = remoteConnectionConfiguration.getMinEvictableIdleConnectionTimeMillis();
            this.timeBetweenEvictionRunsMillis = remoteConnectionConfiguration.getTimeBetweenEvictionRunsMillis();
            this.numTestsPerEvictionRun = remoteConnectionConfiguration.getNumTestsPerEvictionRun();
            this.blockWhenExhausted = remoteConnectionConfiguration.isBlockWhenExhausted();
            this.maxWaitMillis = remoteConnectionConfiguration.getMaxWaitMillis();
            // The copy keeps later builder edits out of the source configuration's list.
            this.allowedTypeWildcards = new ArrayList<>(remoteConnectionConfiguration.getAllowedTypeWildcards());
            // Returns the same builder, so calls can chain.
            return this;
        }

        /**
         * Every with* method stores its argument as is and returns the same builder. The last call
         * for a field wins.
         */
        public Builder withLocalTimeoutMillis(long localTimeoutMillis) {
            this.localTimeoutMillis = localTimeoutMillis;
            return this;
        }

        public Builder withRetryRelaxPeriodAfterTimeoutMillis(long retryRelaxPeriodAfterTimeoutMillis) {
            this.retryRelaxPeriodAfterTimeoutMillis = retryRelaxPeriodAfterTimeoutMillis;
            return this;
        }

        /**
         * A value of 0, which is also the untouched builder's value, is passed straight through.
         */
        public Builder withRetryMaxAttempts(int retryMaxAttempts) {
            this.retryMaxAttempts = retryMaxAttempts;
            return this;
        }

        /**
         * Unlike the with* methods, the three flag setters are named after the flag. They behave
         * the same way.
         */
        public Builder randomize(boolean randomize) {
            this.randomize = randomize;
            return this;
        }

        public Builder withMaxProxyResponseFrameLengthBytes(int maxProxyResponseFrameLengthBytes) {
            this.maxProxyResponseFrameLengthBytes = maxProxyResponseFrameLengthBytes;
            return this;
        }

        public Builder withMinIdleConnectionsPerAddress(int minIdleConnectionsPerAddress) {
            this.minIdleConnectionsPerAddress = minIdleConnectionsPerAddress;
            return this;
        }

        public Builder withMaxIdleConnectionsPerAddress(int maxIdleConnectionsPerAddress) {
            this.maxIdleConnectionsPerAddress = maxIdleConnectionsPerAddress;
            return this;
        }

        public Builder withMaxTotalConnectionsPerAddress(int maxTotalConnectionsPerAddress) {
            this.maxTotalConnectionsPerAddress = maxTotalConnectionsPerAddress;
            return this;
        }

        /**
         * The method name is plural but sets the same singular field that the outer class exposes.
         */
        public Builder testConnectionsWhileIdle(boolean testConnectionWhileIdle) {
            this.testConnectionWhileIdle = testConnectionWhileIdle;
            return this;
        }

        public Builder withMinEvictableIdleConnectionTimeMillis(long minEvictableIdleConnectionTimeMillis) {
            this.minEvictableIdleConnectionTimeMillis = minEvictableIdleConnectionTimeMillis;
            return this;
        }

        public Builder withTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
            this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
            return this;
        }

        public Builder withNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
            this.numTestsPerEvictionRun = numTestsPerEvictionRun;
            return this;
        }

        /**
         * Call this with true to get the outer class's default.
         */
        public Builder blockWhenExhausted(boolean blockWhenExhausted) {
            this.blockWhenExhausted = blockWhenExhausted;
            return this;
        }

        public Builder withMaxWaitMillis(long maxWaitMillis) {
            this.maxWaitMillis = maxWaitMillis;
            return this;
        }

        /**
         * Keeps the caller's list without copying. Edits made to it before build() are included in
         * the built configuration, while edits made after are not, because build() copies the
         * list. Passing null makes build() throw NullPointerException.
         */
        public Builder withAllowedTypeWildcards(List<String> allowedTypeWildcards) {
            this.allowedTypeWildcards = allowedTypeWildcards;
            return this;
        }

        /**
         * Each call returns a new instance, so one builder can produce several configurations that
         * differ only in later changes.
         */
        public RemoteConnectionConfiguration build() {
            // The wildcard list is copied at this moment, so configurations built earlier keep the
            // list as it stood when they were built.
            return new RemoteConnectionConfiguration(this);
        }
    }
}
