package app.loader

import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.PracticeId
import java.util.Calendar
import java.util.TreeSet

/**
 * This class holds the session records and saves them to disk.
 */
object SessionRecordManager {

  /**
   * A TreeSet keeps the sessions in PracticeId's natural order and drops elements that compare
   * equal.
   */
  var sessions : MutableSet<PracticeId> = TreeSet()
  var currentPractice: PracticeId = PracticeId()
  var practiceList : MutableList<PracticeId> = mutableListOf()

  var filter = Filter()

  var fileName = ""
  val store = DiskStore("SessionRecordManager")

  /*------------------------------------------------------------------------------------------*
   * Basic get/update methods to build and save the session records
   *------------------------------------------------------------------------------------------*/

  /**
   * Makes a new current practice for the given drill
   */
  fun selectDrill(drill: Drill) {
    // This replaces the current practice only. The new practice is not added to sessions.
    currentPractice = PracticeId(drill.pk)
  }

  /**
   * Stamp the current practice with the current date and save the sessions to disk
   */
  fun saveSessions() {
    // The date lands on disk only if currentPractice is the same object as an element of sessions.
    currentPractice.date = Calendar.getInstance().time
    val data = sessions.toMutableList()
    store.save(data, fileName)
  }
}
