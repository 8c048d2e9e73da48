package app.loader

import android.util.Log
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.App
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * This class holds the reports and keeps their files on disk up to date.
 */
object ReportManager {

  var currentReport = ReportSource()
  // The background save sorts, walks and edits this list holding ReportManager's lock, so any
  // other change or copy of it takes the same lock.
  var reports: MutableList<ReportSource> = mutableListOf()
  var cacheDir: File? = null
  var folderName = ""
  val store = DiskStore("ReportManager")

  /*------------------------------------------------------------------------------------------*
   * Basic get/update methods for the reports
   *------------------------------------------------------------------------------------------*/

  /**
   * Get all the reports sorted in their natural order
   * @return list of all reports available
   */
  @JvmName("getSortedReports")
  @Synchronized
  fun getReports(): MutableList<ReportSource> {
    // Sorts in place and returns the live list, not a copy. Callers that modify it change the
    // stored reports.
    reports.sort()
    return reports
  }

  /**
   * Flag a report as deleted and save the changes.
   * @param report the report to delete
   */
  fun deleteReport(report: ReportSource) {
    // Only flagged here. The file and the list entry are removed by ReportSaveTask in the
    // background.
    report.delete = true
    currentReport = report
    saveReport()
  }

  /**
   * Stamp the current report with the current date and write the changes to disk in the background.
   */
  fun saveReport() {
    currentReport.updatedDate = Calendar.getInstance().time
    // execute() uses AsyncTask's serial executor, so repeated saves run one after another.
    DiskStore.DiskTask(ReportSaveTask()).execute()
  }

  /* Inner classes === === == === === === === === === === == === === === === === === === === === === === === */

  /**
   * Callback run in the background to delete the flagged reports' files and save changed reports.
   */
  class ReportSaveTask : DiskStore.DiskTask.TaskCallback {
    override fun onTaskDone() = synchronized(ReportManager) {
      val removals = mutableListOf<ReportSource>()
      /* First find which reports are deleted and remove them. */
      for (report in getReports()) {
        if (report.delete) {
          // Add the report to be removed once out of the loop.
          removals.add(report)

          // For diskUUID "3f2a9c" the file is filesDir/<folderName>/reportSource-3f2a9c.json.
          val fileName = "reportSource-${report.diskUUID}"

          val dir = File(App.appContext?.filesDir?.path, folderName)
          val files = dir.listFiles()
          if (files != null) {
            for (userFile in files) {
              if (userFile.name == "$fileName.json") {
                try {
                  Log.d("DELETE-0", "DELETING... ${userFile.name}")
                  // File.delete returns false rather than throwing. Only the first matching file
                  // is deleted.
                  userFile.delete()
                  break
                } catch (e: IOException) {
                  e.printStackTrace()
                }
              }
            }
          }
        }
      }
      // A deleted report leaves the list whether or not its file was found.
      getReports().removeAll(removals)

      /* Next find any reports with an update date later than their file date and write them
       to disk. */
      for (report in getReports()) {
        /* The disk version is flagged as now which is "later" then it originally is */
        if (report.fileDate < report.updatedDate) {
          report.fileDate = Calendar.getInstance().time
          if (report.diskUUID.isBlank()) {
            // The first 6 characters of a random UUID, which are hex digits, for example "3f2a9c".
            report.diskUUID = UUID.randomUUID().toString().subSequence(0, 6).toString()
          }
          val fileName = "reportSource-${report.diskUUID}"

          val dir = File(App.appContext?.filesDir?.path, folderName)
          if (!dir.exists()) {
            Log.d("--DiskManager", "writeDataToCache: Data cache directory made? " + dir.mkdirs())
          }
          val accountFile = File(dir, "$fileName.json")
          // Overwrites any earlier file for this report. One that is not on disk is written again
          // by the next save.
          if (!DiskStore.writeJson(report, accountFile, fileName)) report.fileDate = Date(1)
        }
      }
    }
  }
}
