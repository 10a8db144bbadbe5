/*
 * Decides whether a field's initial value is unchanged between the base and new dex, comparing by
 * value kind. For INT values the new value is first mapped through DexClassDiffer.resIdItems, so a
 * renumbered resource id can count as unchanged. The map is read as a static, so
 * DexClassDiffer.compare has to set it first; when it is null, ints are compared as they are.
 */
package com.taobao.sophix.dex;

import com.google.common.base.Objects;

import org.jf.dexlib2.ValueType;
import org.jf.dexlib2.dexbacked.DexBackedField;
import org.jf.dexlib2.iface.value.BooleanEncodedValue;
import org.jf.dexlib2.iface.value.ByteEncodedValue;
import org.jf.dexlib2.iface.value.CharEncodedValue;
import org.jf.dexlib2.iface.value.DoubleEncodedValue;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.EnumEncodedValue;
import org.jf.dexlib2.iface.value.FieldEncodedValue;
import org.jf.dexlib2.iface.value.FloatEncodedValue;
import org.jf.dexlib2.iface.value.IntEncodedValue;
import org.jf.dexlib2.iface.value.LongEncodedValue;
import org.jf.dexlib2.iface.value.MethodEncodedValue;
import org.jf.dexlib2.iface.value.ShortEncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;
import org.jf.dexlib2.iface.value.TypeEncodedValue;

public class DexFieldInitialDiff {

    /**
     * Returns true when the value is unchanged; two nulls mean neither field has an initial value.
     */
    public static boolean compare(DexBackedField baseField, DexBackedField newField) {
        EncodedValue baseEncodedValue = baseField.getInitialValue();
        EncodedValue newEncodedValue = newField.getInitialValue();
        if (baseEncodedValue == null && newEncodedValue == null) {
            return true;
        }

        // Equal values are the same. Otherwise one null and one non-null value, or values of two
        // kinds, are unequal, and the switch below compares the rest, remapping INT resource ids.
        if (Objects.equal(baseEncodedValue, newEncodedValue)) {
            return true;
        }
        if (baseEncodedValue == null || newEncodedValue == null || baseEncodedValue.getValueType() != newEncodedValue.getValueType()) {
            return false;
        }

        boolean result = true;
        switch (baseEncodedValue.getValueType()) {
            // Arrays and annotations are compared whole with equals, with no id remapping inside
            // them.
            case ValueType.ANNOTATION:
            case ValueType.ARRAY:
                result = Objects.equal(baseEncodedValue, newEncodedValue);
                break;
            case ValueType.BOOLEAN:
                result = ((BooleanEncodedValue) baseEncodedValue).getValue() == ((BooleanEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.BYTE:
                result = ((ByteEncodedValue) baseEncodedValue).getValue() == ((ByteEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.CHAR:
                result = ((CharEncodedValue) baseEncodedValue).getValue() == ((CharEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.DOUBLE:
                // In Java, == is false for NaN against NaN, so NaN is handled first: two NaNs
                // count as equal and NaN against a number does not. The plain == that follows
                // treats 0.0 and -0.0 as equal.
                if (Double.isNaN(((DoubleEncodedValue) baseEncodedValue).getValue())) {
                    result = Double.isNaN(((DoubleEncodedValue) newEncodedValue).getValue());
                    break;
                }
                if (Double.isNaN(((DoubleEncodedValue) newEncodedValue).getValue())) {
                    result = false;
                    break;
                }
                result = ((DoubleEncodedValue) baseEncodedValue).getValue() == ((DoubleEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.ENUM:
                result = ((EnumEncodedValue) baseEncodedValue).getValue().equals(((EnumEncodedValue) newEncodedValue).getValue());
                break;
            case ValueType.FIELD:
                result = ((FieldEncodedValue) baseEncodedValue).getValue().equals(((FieldEncodedValue) newEncodedValue).getValue());
                break;
            case ValueType.FLOAT:
                // The same NaN handling as for doubles.
                if (Float.isNaN(((FloatEncodedValue) baseEncodedValue).getValue())) {
                    result = Float.isNaN(((FloatEncodedValue) newEncodedValue).getValue());
                    break;
                }
                if (Float.isNaN(((FloatEncodedValue) newEncodedValue).getValue())) {
                    result = false;
                    break;
                }
                result = ((FloatEncodedValue) baseEncodedValue).getValue() == ((FloatEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.INT:
                // Only the new side is remapped; the base value is used as is. Example: with the
                // map {0x7f040001 -> 0x7f050002}, a new value 0x7f040001 becomes 0x7f050002 and
                // matches a base value of 0x7f050002.
                int newValue = ((IntEncodedValue) newEncodedValue).getValue();
                if (DexClassDiffer.resIdItems != null && DexClassDiffer.resIdItems.containsKey(newValue)) {
                    int updateNewValue = DexClassDiffer.resIdItems.get(newValue);
                    System.out.println("  replace field " + newField.classDef.getType() + ":"
                            + newField.getName() + " '" + newValue + "' -> '" + updateNewValue + "'");
                    newValue = updateNewValue;
                }
                result = ((IntEncodedValue) baseEncodedValue).getValue() == newValue;
                break;
            case ValueType.LONG:
                result = ((LongEncodedValue) baseEncodedValue).getValue() == ((LongEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.METHOD:
                result = ((MethodEncodedValue) baseEncodedValue).getValue().equals(((MethodEncodedValue) newEncodedValue).getValue());
                break;
            case ValueType.TYPE:
                result = ((TypeEncodedValue) baseEncodedValue).getValue().equals(((TypeEncodedValue) newEncodedValue).getValue());
                break;
            case ValueType.SHORT:
                result = ((ShortEncodedValue) baseEncodedValue).getValue() == ((ShortEncodedValue) newEncodedValue).getValue();
                break;
            case ValueType.STRING:
                result = ((StringEncodedValue) baseEncodedValue).getValue().equals(((StringEncodedValue) newEncodedValue).getValue());
            default:
                break;
        }
        return result;
    }


}
