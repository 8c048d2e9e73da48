package app.fragment

class AnnotatedFragmentFilter : b.d.e.b_2 {
    override fun b(attributes: b.d.e.c): Boolean {
        // Accepts only when the TrackedScreen annotation is present.
        return attributes.a.getAnnotation(TrackedScreen::class.java) != null;
    }

    /**
     * Rejects every class, whatever it is.
     */
    override fun a(clazz: Class<*>): Boolean {
        return false
    }
}
