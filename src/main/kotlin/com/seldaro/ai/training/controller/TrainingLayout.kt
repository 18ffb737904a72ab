package com.seldaro.ai.training.controller

import java.io.File

/**
 * The on-device directory layout under the training root:
 *
 *     <root>/
 *       pids/
 *       runs/<job>/    the per-run layout
 *       datasets/      .lock
 *       bases/
 *       hf-home/
 *       tmp/           scratch files
 */
class TrainingLayout(root: File) {
  /**
   * Resolved once, against the working directory at construction.
   */
  val root: File = root.absoluteFile

  /**
   * Each getter builds a new File and creates nothing on disk.
   */
  val pidsDir: File get() = File(root, "pids")
  val runsDir: File get() = File(root, "runs")
  val datasetsDir: File get() = File(root, "datasets")
  val datasetsLock: File get() = File(datasetsDir, ".lock")
  val basesDir: File get() = File(root, "bases")
  val hfHome: File get() = File(root, "hf-home")
  val tmpDir: File get() = File(root, "tmp")

  /**
   * jobId is used unchanged as a directory name.
   */
  fun run(jobId: String): RunDirLayout = RunDirLayout(File(runsDir, jobId))

  /** A fresh scratch file under tmp/. */
  fun scratchFile(prefix: String, suffix: String): File {
    // createTempFile fails if tmp/ is missing, and rejects a prefix shorter than three characters.
    tmpDir.mkdirs()
    return File.createTempFile(prefix, suffix, tmpDir)
  }
}
