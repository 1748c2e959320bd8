/*
 * Reads what a content Uri points to: its file name, extension and modification time through a
 * ContentResolver query, or its bytes packed into a base64 data URI. FileInformation carries the
 * query result back to the caller.
 */
package pl.braralix.mobiledirect.services;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class UriUtils
{
	/**
	 * Returns null for any Uri whose scheme is not "content" and when the query yields no rows;
	 * try-with-resources closes the cursor.
	 */
	public static FileInformation getFileInfoFromUri(Uri uri, ContentResolver contentResolver)
	{
		FileInformation fileInformation = null;
		String uriScheme = uri.getScheme();
		if ((uriScheme != null) && (uriScheme.equals("content")))
		{
			try (Cursor cursor = contentResolver.query(uri,
				new String[]{ "_display_name", "mime_type", "last_modified" }, null, null, null))
			{
				if ((cursor != null) && cursor.moveToFirst())
				{
					String fileNameExt = cursor.getString(0);
					long fileModificationDateMs = cursor.getLong(2);
					// Splitting at the last dot keeps inner dots in the name: "report.final.pdf"
					// gives "report.final" and "pdf".
					int dotIndex = fileNameExt.lastIndexOf(".");
					// A name without a dot has no extension
					String fileName = (dotIndex >= 0) ? fileNameExt.substring(0, dotIndex) : fileNameExt;
					String fileExt = (dotIndex >= 0) ? fileNameExt.substring(dotIndex + 1) : "";
					Date lastDate = new Date(fileModificationDateMs);

					fileInformation = new FileInformation(fileName, fileExt, lastDate);
				}
			}
		}

		return fileInformation;
	}

	private static byte[] uriReadBytes(Uri uri, ContentResolver contentResolver)
		throws IOException
	{
		try (InputStream iStream = contentResolver.openInputStream(uri))
		{
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			if (iStream != null)
			{
				byte[] buffer = new byte[1024];
				// Reads 1024-byte chunks until read returns -1; a null stream yields an empty
				// array.
				for (int len = 0; (len = iStream.read(buffer)) != -1; )
				{
					byteBuffer.write(buffer, 0, len);
				}
			}

			return byteBuffer.toByteArray();
		}
	}

	/**
	 * Produces "data:<mime type>;base64,<bytes>", with NO_WRAP keeping the base64 on one line; on
	 * IOException the trace is printed and the empty string returned.
	 */
	public static String uriToBase64(Uri uri, ContentResolver contentResolver)
	{
		String result = "";

		try
		{
			byte[] byteArr = uriReadBytes(uri, contentResolver);
			String encodedImage = Base64.encodeToString(byteArr, Base64.NO_WRAP);
			String fileMimeType = contentResolver.getType(uri);

			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			sb.append("data:").append(fileMimeType).append(";base64,").append(encodedImage);

			result = sb.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public static class FileInformation
	{
		private String _fileName;
		private String _fileType;
		private Date _lastModificationDate;

		/**
		 * The setters are package-private, so code outside this package can only read the values.
		 */
		FileInformation(String fileName, String fileType, Date lastModificationDate)
		{
			setFileName(fileName);
			setFileType(fileType);
			setLastModificationDate(lastModificationDate);
		}

		public String getFileName()
		{
			return (_fileName);
		}

		void setFileName(String fileName)
		{
			_fileName = fileName;
		}

		public String getFileType()
		{
			return (_fileType);
		}

		void setFileType(String fileType)
		{
			_fileType = fileType;
		}

		public Date getLastModificationDate()
		{
			return (_lastModificationDate);
		}

		void setLastModificationDate(Date lastModificationDate)
		{
			_lastModificationDate = lastModificationDate;
		}
	}

}
