package app.form

/** The adapter type the list screens take: every list adapter is a NoteAdapter. */
typealias ItemAdapter<T> = NoteAdapter<T>
