/*
 * Keeps the job list and its files under the app's private files directory. The constructor
 * creates the photo, signature, pdf, camera and backup folders. load reads jobs.json into
 * ProtokolLogic jobs, and save writes them back through a temporary file. deleteJobFiles removes
 * the stored files a job refers to.
 */
package sk.callelia.protokolpro;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Store
{
  private final File baseDir;
  private final File jobsFile;

  Store(Context context)
  {
    this.baseDir = context.getFilesDir();
    this.jobsFile = new File(baseDir, "jobs.json");
    photosDir(); signaturesDir(); pdfDir(); cameraDir(); backupDir();
  }

  File photosDir() { return ensureDir(new File(baseDir, "photos")); }
  File signaturesDir() { return ensureDir(new File(baseDir, "signatures")); }
  File pdfDir() { return ensureDir(new File(baseDir, "pdf")); }
  File cameraDir() { return ensureDir(new File(baseDir, "camera")); }
  File backupDir() { return ensureDir(new File(baseDir, "backups")); }

  private File ensureDir(File dir) { if (!dir.exists()) dir.mkdirs(); return dir; }
  /**
   * Only the last path segment of the name is kept, so "a/b.jpg" maps to photos/b.jpg.
   */
  File photoFile(String fileName) { return new File(photosDir(), new File(fileName == null ? "" : fileName).getName()); }
  File signatureFile(String fileName) { return new File(signaturesDir(), new File(fileName == null ? "" : fileName).getName()); }
  File pdfFile(String fileName) { return new File(pdfDir(), new File(fileName == null ? "" : fileName).getName()); }

  boolean hasJobsFile() { return jobsFile.exists(); }

  List<ProtokolLogic.Job> load()
  {
    // A missing file gives an empty list, as does any read or parse failure caught below.
    if (!jobsFile.exists()) return new ArrayList<>();

    try (FileInputStream in = new FileInputStream(jobsFile))
    {
      // Reads at most 20 MB of the jobs file
      int max = (int) Math.min(jobsFile.length(), 20000000L);
      byte[] buffer = new byte[max];
      int total = 0;
      // A single read may return fewer bytes than asked, so the loop keeps filling until max bytes
      // or the end of the stream.
      while (total < max)
      {
        int n = in.read(buffer, total, max - total);
        if (n < 0) break;
        total += n;
      }
      return ProtokolLogic.deserializeJobs(new String(buffer, 0, total, StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      return new ArrayList<>();
    }
  }

  void save(List<ProtokolLogic.Job> jobs) throws IOException
  {
    // Writing to a side file and then renaming it leaves jobs.json untouched if writing fails
    // midway.
    File tmp = new File(baseDir, "jobs.json.tmp");
    byte[] bytes = ProtokolLogic.serializeJobs(jobs).getBytes(StandardCharsets.UTF_8);
    try (FileOutputStream out = new FileOutputStream(tmp))
    {
      out.write(bytes);
      out.flush();
    }

    // If the rename fails, the same bytes are written directly over jobs.json and the temporary
    // file is removed.
    if (!tmp.renameTo(jobsFile))
    {
      try (FileOutputStream out = new FileOutputStream(jobsFile))
      {
        out.write(bytes);
      }
      tmp.delete();
    }
  }

  void deleteJobFiles(ProtokolLogic.Job job)
  {
    // Photos are deleted for every entry, and the results of delete are ignored.
    for (ProtokolLogic.Photo p : job.photos) photoFile(p.file).delete();
    // Signature and PDF files are deleted only when ProtokolLogic.safe gives a non-empty name.
    if (!ProtokolLogic.safe(job.signatureFile).isEmpty()) signatureFile(job.signatureFile).delete();
    if (!ProtokolLogic.safe(job.pdfFile).isEmpty()) pdfFile(job.pdfFile).delete();
  }
}
