package com.alterel.xcamera.filter4;

import com.b.a.a.b;
import com.b.a.b_2;
import com.b.a.c_2;

/**
 * Returns false for every class. Returns true for a publisher only when publisher.a(b.class)
 * returns null.
 */
public class AnnotatedClassFilter implements b_2 {

	@Override
	public boolean a(Class<?> subClass) {
		return false;
	}

	@Override
	public boolean a(c_2 publisher) {
		return publisher.a(b.class) == null;
	}

}
