package ch.so.agi.gretl.runtime.api;

/** A secret value held by the runtime. */
public interface Secret {
    String reveal();
}
