/*
 * Builds an email send intent from eight caller arguments and shows it through a system chooser on
 * the extension's activity. Recipient strings are split on semicolons. A single attachment path is
 * copied into the public Downloads folder, and the intent points at that copy by file URI. Returns
 * a runtime true once the chooser has started, and null when one of the caught exceptions is
 * thrown.
 */
package com.allatix.android.Utils.functions;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.allatix.android.Utils.UtilsExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShowMailComposerFunction implements FREFunction {

	private static String TAG = "[Utils] ShowMailComposerFunction -";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "called");

		try{

			// The argument order is fixed: subject, body, HTML flag, to, cc, bcc, attachment path
			// and chooser title; with fewer than eight arguments an index exception is thrown, and
			// it is not caught here.
			String subject = args[0].getAsString();
			String body = args[1].getAsString();	
			Boolean isHTML = args[2].getAsBool();
			String toRecipients =  args[3].getAsString();
			String ccRecipients =  args[4].getAsString();
			String bccRecipients =  args[5].getAsString();
			String attachmentsData =  args[6].getAsString();	
			String chooserTitle =  args[7].getAsString();

			// Create the intent
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			String mimeType = "text";
			if ( isHTML )
				mimeType += "/html";
			else
				mimeType += "/plain";

			// On API level 5 and up, the text type chosen above is replaced by message/rfc822, so
			// the HTML flag only affects older systems.
			if ( Build.VERSION.SDK_INT > 4 ) // API level 5 and up
				mimeType = "message/rfc822";

			emailIntent.setType(mimeType);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

			if ( toRecipients.length() > 0 ) {
				// Three names separated by two semicolons give a three-element array; an empty
				// string adds no recipient extra at all.
				String[] toRecipientsList = toRecipients.split(";");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toRecipientsList);
			}

			if ( ccRecipients.length() > 0 ) {
				String[] ccRecipientsList = ccRecipients.split(";");
				emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccRecipientsList);	
			}

			if ( bccRecipients.length() > 0 ) {
				String[] bccRecipientsList = bccRecipients.split(";");
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccRecipientsList);
			}

			// Only one attachment path is handled; if the file is missing or external storage
			// isn't mounted, the chooser still opens without an attachment.
			if ( attachmentsData.length() > 0 ) {

				Log.d(TAG, "attachmentsData=" + attachmentsData);

				File file = new File(attachmentsData);
				if ( file.exists() ) {

					Log.d(TAG, "file exists " + file.getName());

					String state = Environment.getExternalStorageState();

					if ( Environment.MEDIA_MOUNTED.equals(state) ) {
						Log.d(TAG, "external storage exists");
						File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						File newFile = new File(path, file.getName());

						try {
							path.mkdirs();

							// Both streams are closed on every path, a failed copy included.
							try (InputStream inputStream = new FileInputStream(file);
									OutputStream out = new FileOutputStream(newFile)) {
								// The buffer is sized by available() and filled by a single read,
								// so the copy relies on that call reporting the whole file length.
								byte[] buf = new byte[inputStream.available()];
								inputStream.read(buf);
								out.write(buf);
							}

							Uri uri = Uri.fromFile(newFile);
							Log.d(TAG, "uri=" + uri.toString());                        
							emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

						} catch (IOException e) {
							Log.w("ExternalStorage", "Error writing " + newFile, e);
						}
					}
				} else {
					Log.d(TAG, "file does not exist");
				}
			}

			// An empty title falls back to a fixed French default.
			if ( chooserTitle.length() < 1 )
				chooserTitle = "Envoyer un email";

			UtilsExtension.context.getActivity().startActivity(
					Intent.createChooser(emailIntent, chooserTitle));

			Log.w(TAG, "OK !");

			return FREObject.newObject(true);

		} catch (FREWrongThreadException e) {
			Log.d(TAG, e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		}

		Log.w(TAG, "Exception occured !");
		return null;
	}

}
