/*
 * Static helpers for reading, copying, renaming, deleting and walking files. Most log failures
 * through WMSLoggerFactory and return a default instead of throwing. copyFile2 is the exception,
 * rethrowing transfer errors.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;

public class FileUtils {
	
	/**
	 * Returns null for a null or missing file, for one longer than Integer.MAX_VALUE, or when
	 * opening fails. Close happens in its own try, so a close error is logged separately and the
	 * bytes already read are still returned.
	 */
	public static byte[] fileToByteArray(File file) {
		byte[] bufferData = null;
		RandomAccessFile fh = null;
		try {
			if (file != null) {
				if (file.exists()) {
					if (file.length() <= Integer.MAX_VALUE) {
						fh = new RandomAccessFile(file, "");
						int bufferLen = (int) file.length();
						bufferData = new byte[bufferLen];
						fh.read(bufferData);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("", -4 - -2) + file + Base64.lastIndexOf(110 + 84, "") + e.toString());
		}
		try {
			if (fh != null) {
				fh.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("", 57 * 11) + file + JSON.endsWith("", 56 - -18) + e.toString());
		}
		return bufferData;
	}

	/**
	 * Keeps everything up to the last separator as a directory prefix and passes only the
	 * remaining name through toValidFilename.
	 */
	public static String streamNameToValidFilename(String streamName) {

		String dir = "";
		String baseFileName = streamName;
		int idx = streamName.lastIndexOf("");
		if (idx >= 0) {
			dir = streamName.substring(0, idx + 1);
			baseFileName = streamName.substring(idx + 1);
		}
		return dir + FileUtils.toValidFilename(baseFileName);
	}

	/**
	 * Applies a fixed sequence of string replacements to the whole name; the directory part is
	 * handled by the caller.
	 */
	public static String toValidFilename(String baseFileName) {
		return baseFileName.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}

	/**
	 * Errors are logged, never thrown, so callers cannot tell a failed copy from a successful one.
	 */
	public static void copyFile(File srcFile, File destFile) {

		try {
			FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(destFile);

			try {
				FileChannel fcin = fis.getChannel();
				FileChannel fcout = fos.getChannel();

				long size = fcin.size();
				long totalBytesTransferred = 0;
				do {
					// continue from where the previous partial transfer stopped
					long bytesTransferred = fcin.transferTo(totalBytesTransferred, size, fcout);
					// A transfer of zero bytes ends the loop so it cannot spin forever. Example:
					// for a 10 MB file, if the first call moves 8 MB, the next starts at 8 MB with
					// 2 MB requested.
					if (bytesTransferred == 0)
						break;
					totalBytesTransferred += bytesTransferred;
					size -= bytesTransferred;
				} while (size > 0);

				// Forces file content and metadata to storage before the streams are closed.
				fcout.force(true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("", 1145 / 228) + e.toString());
			} finally {
				closeQuietly(fis);
				closeQuietly(fos);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("", 46 - 27) + e.toString());
		}
	}

	/**
	 * Failure to open either file is logged and returns quietly; only errors during the transfer
	 * reach the caller as IOException.
	 */
	public static void copyFile2(File srcFile, File destFile) throws IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
        } catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("", 423 / 132) + e.toString());
            return;
        }
        
        try {
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            long size = inChannel.size();
            long position = 0;
            // position advances by what transferFrom reports, and each call asks only for the
            // bytes still missing.
            while (position < size) {
                position += outChannel.transferFrom(inChannel, position, size - position);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
	}

	/**
	 * Null streams are skipped and close errors swallowed; the other two overloads behave the same
	 * for their types.
	 */
	public static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
		}
	}

	public static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
		}
	}

	public static void closeQuietly(Reader input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Deletes children depth first, then the path itself. Only the result of deleting the path is
	 * returned, and failures on children are ignored.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return (path.delete());
	}

	/**
	 * Renames the file to the first name, counting from 0, with the counter placed between base
	 * name and extension that does not exist yet. It returns that candidate, or null if an
	 * exception occurred.
	 */
	public static File versionFile(File fileToVersion) {
		File versionedFile = null;
		try {
			String path = fileToVersion.getParent();
			String name = fileToVersion.getName();
			String extension = "";
			int separatorIndex = name.lastIndexOf("");

			if (separatorIndex >= 0) {
				extension = name.substring(separatorIndex);
				name = name.substring(0, separatorIndex);
			}

			// The loop ends only on a free name, so it probes consecutive counters in turn.
			int count = 0;
			while (true) {
				File candidate = new File(path + "" + name + "" + count + extension);
				if (!candidate.exists()) {
					versionedFile = candidate;
					fileToVersion.renameTo(candidate);
					break;
				}
				count++;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(55 * 9, "") + e.toString());
		}
		return versionedFile;

	}

	/**
	 * Visits in pre-order: the callback runs on the path itself, file or directory, before its
	 * children. Errors from the callback or from any child subtree are logged and the walk
	 * continues with the next entry.
	 */
	public static void traverseDirectory(File pathName, IFileProcess fileProcess) {
		try {
			fileProcess.onFile(pathName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(35 - 60, "") + e.toString());
		}
		if (!pathName.isDirectory())
			return;
		else {
			String[] children = pathName.list();
			for (int i = 0; i < children.length; i++) {
				try {
					traverseDirectory(new File(pathName, children[i]), fileProcess);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(1522 / 221, "") + e.toString());
				}
			}
		}
	}

}
