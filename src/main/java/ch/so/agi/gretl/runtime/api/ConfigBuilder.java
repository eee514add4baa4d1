package ch.so.agi.gretl.runtime.api;

/** Collects an operation's configured values and turns them into its request. */
public interface ConfigBuilder<T> {
    T build();
}
