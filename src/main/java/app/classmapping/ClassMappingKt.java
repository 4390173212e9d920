/*
 * Converts between Kotlin KClass and Java Class objects. On the way to Java, primitive classes are
 * swapped for their wrapper classes, so callers get a reference type.
 */
package app.classmapping;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class ClassMappingKt {

	/**
	 * Reads the backing Java class through a cast to ClassBasedDeclarationContainer, so a KClass
	 * that is not of that type makes the cast throw ClassCastException.
	 */
	public static final <T> Class<T> toJavaClass(KClass<T> $this$toJavaClass) {
		Intrinsics.checkNotNullParameter($this$toJavaClass, "<this>");
		Class clazz = ((ClassBasedDeclarationContainer) $this$toJavaClass).getJClass();
		// Each primitive class maps to its wrapper by name, e.g. the class named "int" becomes
		// Integer.class and "void" becomes Void.class; a non-primitive class is returned
		// unchanged.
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

	/**
	 * Obtains the KClass through Kotlin's reflection factory and does no boxing, unlike
	 * toJavaClass.
	 */
	public static final <T> KClass<T> toKClass(Class<T> $this$toKClass) {
		Intrinsics.checkNotNullParameter($this$toKClass, "<this>");
		return Reflection.getOrCreateKotlinClass($this$toKClass);
	}
}
