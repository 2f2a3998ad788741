/*
 * Maps control symbols to chars: DEL is 0x7F and each other constant is 256 plus its ordinal (FNC1
 * is 257), above any byte value.
 */
package com.brabera.util.barcode.generators;

public enum SpecialChars {
    DEL(0x7F), FNC1, FNC2, FNC3, FNC4, Shift_A, Shift_B, Code_A, Code_B, Code_C, Dummy;
    public final char val;
    SpecialChars(int val) { this.val=(char)val; }
    SpecialChars() { this.val=(char)(256+ordinal()); }
    /**
     * Yields the single char so a constant can be appended straight into a data string.
     */
    @Override public String toString() { return val+""; }
}
