/*
 * Copies the braille table files bundled under the tables asset folder into the app's private
 * tables directory, and skips the copy when a stored version stamp matches the current one. The
 * stamp is Louis.getVersion() plus a fixed suffix, kept as the first line of version.txt beside
 * the tables. A missing or different stamp triggers a full recopy, after which the new stamp is
 * written. Any I/O failure propagates to the caller as IOException.
 */
package app.braille.translator;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.logan.braille.Louis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public final class BrailleTableCopier {
  static public void copyTables(@NonNull Context context) throws IOException {
    AssetManager assetManager = context.getAssets();
    String[] files = assetManager.list("tables");
    // With no asset listing there is nothing to copy, and the version file is left untouched.
    if (files == null) {
      return;
    }
    // getDir creates the directory if needed, and mode 0 keeps it private to the app.
    File brailleTableDir = context.getDir("tables", 0).getCanonicalFile();

    // check for updated files
    boolean updateAssetFiles;
    byte[] buffer = new byte[8192];
    String currentVersion = Louis.getVersion() + "-efigsp";
    String assertVersion = null;
    int numberOfCharactersRead;
    File versionFile = new File(brailleTableDir, "version.txt");
    if (versionFile.exists()) {
      try (BufferedReader reader =
              new BufferedReader(
                      new InputStreamReader(new FileInputStream(versionFile), StandardCharsets.UTF_8))) {
        assertVersion = reader.readLine();
      }
    }
    // A missing file, an empty file (readLine returns null) or a null library version all force a
    // copy.
    if ((assertVersion == null) || (currentVersion == null)) {
      updateAssetFiles = true;
    } else {
      updateAssetFiles = !assertVersion.equals(currentVersion);
    }
    Log.i("AssetCopier", "copyBrailleTables currentVersion=" + currentVersion + " assertVersion=" + assertVersion + " updateAssetFiles=" + updateAssetFiles);
    if (updateAssetFiles) {
      // copy over updated files
      for (String filename : files) {
        // Each asset overwrites the file of the same name. Files in the directory with no matching
        // asset are kept.
        try (InputStream in = (InputStream) assetManager.open("tables" + "/" + filename)) {
          File outFile = new File(brailleTableDir, filename);
          Log.i("AssetCopier", "copyBrailleTables copy filename=" + filename);
          try (FileOutputStream out = new FileOutputStream(outFile)) {
            while ((numberOfCharactersRead = in.read(buffer)) != -1) {
              out.write(buffer, 0, numberOfCharactersRead);
            }
          }
        }
      }
      // The stamp is written only after every table is copied. A failure midway throws before this
      // point and leaves the old stamp, or none, so the next call copies everything again.
      try (OutputStreamWriter writer =
              new OutputStreamWriter(new FileOutputStream(versionFile), StandardCharsets.UTF_8)) {
        writer.write(currentVersion);
      }
      Log.i("AssetCopier", "copyBrailleTables write version=" + currentVersion);
    }
  }
}
