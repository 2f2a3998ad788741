// Stand-in for the cupboard fork's convert.DefaultConverterFactory (not served): cupboard 2.2.0's reflective entity
// converters reading the fork's @Column, whose value names the column (empty: the field name) and whose indexed gives
// the column an index; ForkCupboard puts unique and onConflict into the tables. A field hidden by a subclass field of
// the same name (Card's message) gives no second column.
package nl.qbusict.cupboard.convert;

import java.lang.reflect.Field;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.annotation.Index;

public class DefaultConverterFactory implements EntityConverterFactory {
    private final boolean mUseAnnotations;

    public DefaultConverterFactory(boolean useAnnotations) {
        mUseAnnotations = useAnnotations;
    }

    @Override
    public <T> EntityConverter<T> create(Cupboard cupboard, Class<T> type) {
        // Column inside the converter means EntityConverter.Column, so the annotation is named in full.
        return new ReflectiveEntityConverter<T>(cupboard, type) {
            @Override
            protected String getColumn(Field field) {
                nl.qbusict.cupboard.annotation.Column column = mUseAnnotations
                        ? field.getAnnotation(nl.qbusict.cupboard.annotation.Column.class) : null;
                return column == null || column.value().isEmpty() ? field.getName() : column.value();
            }

            @Override
            protected boolean isIgnored(Field field) {
                for (Class<?> c = mEntityClass; c != field.getDeclaringClass(); c = c.getSuperclass()) {
                    try {
                        c.getDeclaredField(field.getName());
                        return true;
                    } catch (NoSuchFieldException e) {
                        // not hidden by this class
                    }
                }
                return super.isIgnored(field);
            }

            @Override
            protected Index getIndexes(Field field) {
                nl.qbusict.cupboard.annotation.Column column = mUseAnnotations
                        ? field.getAnnotation(nl.qbusict.cupboard.annotation.Column.class) : null;
                return column != null && column.indexed() ? new IndexBuilder().build() : null;
            }
        };
    }
}
