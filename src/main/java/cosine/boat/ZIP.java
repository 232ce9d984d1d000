/*
 * Extracts every entry of a zip archive under an output folder. Directory entries are recreated as
 * folders, and each file entry's bytes are copied through a 5120-byte buffer into a file at the
 * same relative path.
 */
package cosine.boat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZIP
{
	public static void UnZipFolder(String zipPath, String outDir) throws Exception
	{
		ZipFile zipFile = new ZipFile(zipPath);
		try
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File file = new File(outDir, entry.getName());
				if(entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// A file entry can arrive with no earlier directory entry for its folder, so the
				// parents are created before the output stream opens.
				file.getParentFile().mkdirs();
				InputStream input = zipFile.getInputStream(entry);
				FileOutputStream output = new FileOutputStream(file);
				try
				{
					byte[] b = new byte[5120];
					int len;
					while((len = input.read(b)) != -1)
					{
						output.write(b, 0, len);
					}
				}
				finally
				{
					output.close();
					input.close();
				}
			}
		}
		finally
		{
			zipFile.close();
		}
	}
}
