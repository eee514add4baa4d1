package ch.so.agi.gretl.internal.ili2db;

/** The kind of database an ili2db run targets. */
public enum Ili2DbFlavor {
    POSTGIS, GEOPACKAGE, DUCKDB
}
