package com.alterel.xcamera.filter4;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

/**
 * Returns false for every class. Returns true for a publisher only when
 * publisher.getAnnotation(SerializedName.class) returns null.
 */
public class AnnotatedClassFilter implements ExclusionStrategy {

	@Override
	public boolean shouldSkipClass(Class<?> subClass) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes publisher) {
		return publisher.getAnnotation(SerializedName.class) == null;
	}

}
