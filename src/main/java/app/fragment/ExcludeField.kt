package app.fragment

/** Marks a field that Gson skips when FootballApi serialises (ExcludeFieldStrategy). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ExcludeField
