/*
 * Provides a per-installation identifier and numeric password, stored together in one file in the
 * app's private files directory. The first call to id creates the file if it is absent, reads it,
 * and caches the split result in static fields. Later calls return the same array without touching
 * the disk.
 */
package com.mellevan.doppelkopf.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.UUID;

public final class UniqueID {
	private static final String UID_FILENAME = "UID_PW";
	private static String sID = null;
	
	private static String[] UIDandPW = null;
	
	/**
	 * Returns the file content split on ":::", with the UUID first and the password second; any
	 * I/O error is rethrown as an unchecked RuntimeException.
	 */
	public synchronized static String[] id(final Context context) {
		if (sID == null) {
			final File installation = new File(context.getFilesDir(), UID_FILENAME);
			
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				
				sID = readInstallationFile(installation);
				
				UIDandPW = sID.split(":::");
			} catch (final Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		
		return UIDandPW;
	}
	
	private synchronized static String readInstallationFile(final File installation) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(installation, "r");
		final byte[] bytes = new byte[(int) f.length()];
		
		f.readFully(bytes);
		f.close();
		
		return new String(bytes);
	}
	
	private synchronized static void writeInstallationFile(final File installation) throws IOException {
		final FileOutputStream out = new FileOutputStream(installation);
		final String id = UUID.randomUUID().toString();
		
		// nextInt(90000) gives 0 to 89999, so the password is always five digits, from 10000 to
		// 99999.
		final int randomPW = new SecureRandom().nextInt(90000) + 10000;
		final String complete = id + ":::" + String.valueOf(randomPW);
		
		try {
			out.write(complete.getBytes());
		} catch (final IOException e) {
			// Removes a partly written file so that the next id call creates it again instead of
			// reading truncated content.
			installation.delete();
			throw e;
		} finally {
			out.close();
		}
	}
}
