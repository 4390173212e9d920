package app.classmapping;

import z6.f_2;
import z6.h_2;

public final class ClassMappingKt {

	/**
	 * Primitive classes become their boxed wrapper, e.g. int gives Integer and void gives Void;
	 * any non-primitive class is returned unchanged.
	 */
	public static final <T> Class<T> toJavaClass(d7.a_2<T> $this$toJavaClass) {
		f_2.d($this$toJavaClass, "<this>");
		Class clazz = ((z6.a_2) $this$toJavaClass).a();
		if (clazz.isPrimitive()) {
			switch (clazz.getName()) {
				case "double":
					clazz = Double.class;
					break;
				case "int":
					clazz = Integer.class;
					break;
				case "byte":
					clazz = Byte.class;
					break;
				case "char":
					clazz = Character.class;
					break;
				case "long":
					clazz = Long.class;
					break;
				case "void":
					clazz = Void.class;
					break;
				case "boolean":
					clazz = Boolean.class;
					break;
				case "float":
					clazz = Float.class;
					break;
				case "short":
					clazz = Short.class;
					break;
				default:
					break;
			}
		}
		return clazz;
	}

	public static final <T> d7.a_2<T> toKClass(Class<T> $this$toKClass) {
		f_2.d($this$toKClass, "<this>");
		return h_2.a($this$toKClass);
	}
}
