package ch.so.agi.gretl.internal.sql;

/** Connection data of a database alias. User and password may be null. */
public record DatabaseSpec(String jdbcUrl, String user, String password) {
}
