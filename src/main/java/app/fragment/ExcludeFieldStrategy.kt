/*
 * A Gson ExclusionStrategy that filters by field annotation only. It reads the annotation at
 * runtime, which ExcludeField's RUNTIME retention allows.
 */
package app.fragment

class ExcludeFieldStrategy : com.google.gson.ExclusionStrategy {
    override fun shouldSkipField(attributes: com.google.gson.FieldAttributes): Boolean {
        // Skips a field that carries the ExcludeField annotation.
        return attributes.getAnnotation(ExcludeField::class.java) != null;
    }

    /**
     * Skips no class, whatever it is.
     */
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
