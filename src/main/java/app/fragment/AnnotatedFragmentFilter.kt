package app.fragment

class AnnotatedFragmentFilter : com.google.gson.ExclusionStrategy {
    override fun shouldSkipField(attributes: com.google.gson.FieldAttributes): Boolean {
        // Accepts only when the TrackedScreen annotation is present.
        return attributes.getAnnotation(TrackedScreen::class.java) != null;
    }

    /**
     * Rejects every class, whatever it is.
     */
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}
