/*
 * A runtime-visible annotation with no elements, whose type descriptor is read from a static
 * field.
 */
package com.taobao.sophix.dex;

import java.util.HashSet;
import java.util.Set;

import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.base.BaseAnnotation;
import org.jf.dexlib2.base.BaseAnnotationElement;
import org.jf.dexlib2.iface.AnnotationElement;

public class MethodReplaceAnnotation extends BaseAnnotation {
    public static String ANNOTATION = "Lcom/taobao/sophix/core/dex/hot/MethodReplace;";
    private Set<BaseAnnotationElement> mElements = new HashSet<>();

    @Override
    public int getVisibility() {
        return AnnotationVisibility.getVisibility("runtime");
    }

    @Override
    public String getType() {
        return ANNOTATION;
    }

    /**
     * Writes the static field, so the type of every existing instance changes, and later instances
     * start with it too.
     */
    public void setType(String type) {
        ANNOTATION = type;
    }

    @Override
    public Set<? extends AnnotationElement> getElements() {
        return mElements;
    }
}
