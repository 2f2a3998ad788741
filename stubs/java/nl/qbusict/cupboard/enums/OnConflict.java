// Stand-in for the cupboard fork's OnConflict (not served): SQLite's conflict clause of a unique column. ABORT (SQLite's
// own default) is @Column's default; IGNORE drops the new row, REPLACE deletes the stored one first.
package nl.qbusict.cupboard.enums;

public enum OnConflict {
    ABORT, IGNORE, REPLACE
}
