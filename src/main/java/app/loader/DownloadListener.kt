package app.loader

/**
 * Any callback passed to ArchiveDownloader will implement this interface
 */
interface DownloadListener {

  /**
   * @param content - The content of the file that was downloaded and unzipped
   */
  fun onDownloaded(content: String)
}
