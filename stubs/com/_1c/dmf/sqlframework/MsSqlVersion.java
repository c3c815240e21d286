// Stand-in for the outside DMF framework's MS SQL Server version (can't be had here): ordered by the major version.
package com._1c.dmf.sqlframework;

/**
 * A version of Microsoft SQL Server, ordered by its major version number (13 is SQL Server 2016).
 */
public final class MsSqlVersion implements IDbmsVersion, Comparable<MsSqlVersion> {
    /** SQL Server 2016. */
    public static final MsSqlVersion MSSQL2016 = new MsSqlVersion(13);

    private final int majorVersion;

    /**
     * The version with the given major version number, as the JDBC driver reports it.
     */
    public MsSqlVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    /** The major version number. */
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int compareTo(MsSqlVersion other) {
        return Integer.compare(majorVersion, other.majorVersion);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MsSqlVersion && majorVersion == ((MsSqlVersion) o).majorVersion;
    }

    @Override
    public int hashCode() {
        return majorVersion;
    }

    @Override
    public String toString() {
        return "MS SQL Server " + majorVersion;
    }
}
