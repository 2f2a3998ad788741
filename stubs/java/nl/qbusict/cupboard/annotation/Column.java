// Stand-in for the cupboard fork's @Column (not served; it shadows cupboard 2.2.0's): 2.2.0's value, here with a
// default, plus the fork's indexed, unique and onConflict. DefaultConverterFactory and ForkCupboard give them effect.
package nl.qbusict.cupboard.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nl.qbusict.cupboard.enums.OnConflict;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** The column name; empty means the field name. */
    String value() default "";

    boolean indexed() default false;

    boolean unique() default false;

    /** What an insert that repeats a unique column's value does. */
    OnConflict onConflict() default OnConflict.ABORT;
}
