/*
 * Install hook that walks the lib folder recursively and rebuilds each Pack200-compressed, gzipped
 * archive as a jar beside it. The packed file is deleted only when both unpacking and closing
 * succeed. Before the walk, it sets the JAVAHOME system property and, when the conf folder yields
 * a sub-product name, the subProductName property as well.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
* class for unpack methods
*/

public class OpMJarUnPacker implements PrePostProcessInterface {

  private static final Logger LOG = Logger.getLogger(
      OpMJarUnPacker.class.getName());

  @Override
  public int install(Properties props) {
    System.setProperty("JAVAHOME", "dummy");
    String subProductName = UpdateManager.getSubProductName("conf");
    if (subProductName != null) {
      System.setProperty("subProductName", subProductName);
    }
    File dir = new File(FileConstants.LIB_DIR);
    unpackjars(dir);
    return 1;
  }

  @Override
  public int revert(Properties props) {
    LOG.info("Inside the OpMJarUnPacker revert.");
    return 1;
  }

  @Override
  public String getErrorMsg() {
      return "Kindly install the patch after shutting down OpManager server.";      
  }

  @Override
  public Object[] getFilesToModify() {
    return null;
  }

  @Override
  public boolean isFilesToBeBackedUp() {
    return true;
  }

  public void unpackjars(File dir)
  {
    if (dir.exists() && dir.isDirectory()) {
      for (File temp : dir.listFiles()) {
        if (temp.isDirectory()) {
          unpackjars(temp);
        } else if (temp.getName().contains(".pack.gz")) {
          unpackjar(temp, temp.getAbsolutePath().substring(0, temp.getAbsolutePath().lastIndexOf("pack.gz")) + "jar");
        }
      }
    }
  }

  public void unpackjar(File src, String dest) {
    FileOutputStream fostream = null;
    JarOutputStream jostream = null;
    FileInputStream fis = null;
    InputStream is = null;
    boolean unpacked = false;
    try {
      // The file bytes are gunzipped, buffered, and then Pack200-unpacked straight into a
      // JarOutputStream over the destination file.
      fostream = new FileOutputStream(dest);
      jostream = new JarOutputStream(fostream);
      fis = new FileInputStream(src);
      is = new BufferedInputStream(new GZIPInputStream(fis));
      Pack200.Unpacker unpacker = Pack200.newUnpacker();
      unpacker.unpack(is, jostream);
      unpacked = true;

    } catch (FileNotFoundException ex) {
      Logger.getLogger(OpMJarUnPacker.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(OpMJarUnPacker.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      try {
        // The jar stream is closed before the file stream under it, so its final data is written
        // through before the file closes.
        if (jostream != null) {
          jostream.close();
        }
        if (fostream != null) {
          fostream.close();
        }
        if (is != null) {
          is.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(OpMJarUnPacker.class.getName()).log(Level.SEVERE, null, ex);
        // A close failure clears the flag, so the packed source is kept.
        unpacked = false;
      }
    }
    // The source is deleted only after full success; any failure leaves the .pack.gz file in
    // place.
    if (unpacked) {
      src.delete();
    }
  }
}
