package app.fragment

/** Marks a field that Gson skips when FootballApi serialises (AnnotatedFragmentFilter). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ExcludeField

typealias j_2 = ExcludeField
typealias TrackedScreen = ExcludeField
