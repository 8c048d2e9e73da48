/*
 * One process-wide instance keeps everything in memory. save writes only sessions, as a list,
 * through DiskStore under fileName.
 */
package app.loader

import com.qualelia.footballsession.model.Session

/**
 * This class holds the user's sessions, the session handed between screens, and the deletions
 * still to reach the server; it saves the sessions to disk.
 */
object SessionHolder {

  var sessions: MutableSet<Session> = mutableSetOf()
  var session: Session = Session()
  val pendingDeletes: MutableList<Session> = mutableListOf()

  /**
   * save passes this name as it stands, so it has to be set before the first save.
   */
  var fileName = ""
  val fileManager = DiskStore("SessionHolder")

  /** Flags the session as deleted; the next sync sends the delete to the server. */
  fun markForDeletion(session: Session) {
    session.delete = true
    pendingDeletes.add(session)
    save()
  }

  fun save() {
    // pendingDeletes and session are not part of what is written here.
    fileManager.save(sessions.toMutableList(), fileName)
  }

  fun onStop() {
    save()
  }
}
