/*
 * Stores, imports and reads back the media attached to chat messages. Import methods copy content
 * into a per-chat file named from the message id and the media_ext param that createMediaFile
 * sets, so createMediaFile must run before getMediaFile can give the right name. When the message
 * is encrypted, these methods write through the chat's encrypt cipher, then record properties such
 * as filename, ct and size on the message. loadBitmap later turns the full file, or a small
 * preview in the cache directory, into a scaled bitmap kept in BitmapCache under the message id.
 * showPreview uses that cache or starts a BitmapLoadTask bound to the view, and readOrientation
 * walks JPEG segments for the EXIF orientation used to turn imported images upright.
 */
package kz.prirodor.messenger.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.services.MapDownloader;
import kz.salem.R;

/**
 * Operations with media files.
 */
public class MediaFiles {

	/**
	 * Calculates subsampling value required to scale image to {@code maxDimension}.
	 * See {@link android.graphics.BitmapFactory.Options#inSampleSize}.
	 */
	private static int calcSampleSize(int height, int width, int maxDimension) {
		// Starts at 1 and doubles while both halved sides, divided by the factor, still exceed
		// maxDimension, so the result is a power of two. Example: 4000x3000 with max 500 goes 1 to
		// 2 to 4, then stops because 2000/4 = 500 is not above 500. Decoding at 4 gives 1000x750.
		// When neither side exceeds maxDimension, the result stays 1.
		int inSampleSize = 1;
		if (height > maxDimension || width > maxDimension) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > maxDimension && (halfWidth / inSampleSize) > maxDimension) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Calculates subsampling value required to scale {@link android.graphics.Bitmap} represented by
	 * options to {@code maxDimension}.
	 * See {@link android.graphics.BitmapFactory.Options#inSampleSize}.
	 */
	private static int calcSampleSizeFromBounds(BitmapFactory.Options options, int maxDimension) {
		// These fields are filled by a bounds-only decode; BitmapFactory sets them to -1 when
		// decoding fails, which makes calcSampleSize return 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		return calcSampleSize(height, width, maxDimension);
	}

	/**
	 * Reads image orientation from uri.
	 *
	 * @return 0 if no rotation is required, other value to rotate clockwise
	 */
	public static int readOrientationFromUri(Uri uri) {
		// Any IOException, including a uri that cannot be opened, leaves the result at 0, meaning
		// no rotation.
		int orientation = 0;
		try {
			final ContentResolver resolver = SalemApplication.appContext.getContentResolver();
			final InputStream stream = resolver.openInputStream(uri);
			orientation = readOrientation(stream);
			if (stream != null) stream.close();
		} catch (IOException e) {
			// ignore
		}
		return orientation;
	}

	/**
	 * Calculates subsampling value required to scale {@link File} image to {@code maxDimension}.
	 * See {@link android.graphics.BitmapFactory.Options#inSampleSize}.
	 */
	private static int calcSampleSizeOfFile(File file, int maxDimension) {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		// A bounds-only decode reads just the header to fill outWidth and outHeight, without
		// allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		return MediaFiles.calcSampleSizeFromBounds(bounds, maxDimension);
	}

	/**
	 * Returns rotation amount in degrees read from the EXIF data of a JPEG stream.
	 */
	public static int readOrientation(InputStream imageStream) {
		// A null stream falls through to the final return of 0.
		if (imageStream != null) {

			// The buffer is reused for the 2-byte marker, the 2-byte segment length and the 6-byte
			// APP1 identifier.
			byte[] buf = new byte[8];
			int length;
			while (true) {
				// Every JPEG segment begins with a 0xff byte; a short read or any other byte ends
				// the scan with length 0, which is reported as orientation not found.
				if (!readFully(imageStream, buf, 2) || (buf[0] & 0xff) != 0xff) {
					length = 0;
					break;
				}
				int marker = buf[1] & 0xff;
				// Extra 0xff bytes are fill before a marker, so the loop reads the next pair.
				if (marker == 0xff) continue;
				// Start-of-image (0xd8) and marker 0x01 carry no length field, so there is nothing
				// to skip.
				if (marker == 0xd8 || marker == 1) continue;
				// End-of-image or start-of-scan means no metadata segment comes before the image
				// data.
				if (marker == 0xd9 || marker == 0xda) return 0;

				if (!readFully(imageStream, buf, 2)) return 0;
				// The big-endian segment length counts its own two bytes. For example, bytes 0x00
				// 0x10 give 16, leaving 14 bytes of payload.
				length = readBytesInt(buf, 0, 2, false) - 2;

				if (length < 0) {
					Log.e("SALEMLOGTAG", "Invalid length");
					return 0;
				}
				// Make sure we have APP1 marker
				if (marker == 0xe1 && length >= 6) {
					if (!readFully(imageStream, buf, 6)) return 0;
					length -= 6;
					if (readBytesInt(buf, 0, 4, false) == 0x45786966 && readBytesInt(buf, 4, 2, false) == 0) {
						break;
					}
				}
				// Skips the rest of the segment; for an APP1 that is not Exif, the six identifier
				// bytes already read were taken off length.
				try {
					imageStream.skip(length);
				} catch (IOException ioe) {
					return 0;
				}
			}
			// At least the 8-byte TIFF header (byte order, magic number, first IFD offset) is
			// needed before any entry can be read.
			if (length > 8) {
				byte[] exifBuf = new byte[length];
				if (readFully(imageStream, exifBuf, length)) {
					int byteOrder = readBytesInt(exifBuf, 0, 4, false);
					// The header is read big-endian, so the two accepted values are the TIFF
					// little-endian and big-endian forms of the byte-order mark plus the magic
					// number 42.
					if (byteOrder != 0x49492A00 && byteOrder != 0x4D4D002A) {
						Log.e("SALEMLOGTAG", "Invalid byte order");
					} else {
						boolean littleEndian = byteOrder == 0x49492A00;
						// The first IFD offset is relative to the TIFF start. Adding 2 skips that
						// IFD's 2-byte entry count, so the lower bound 10 is the 8-byte header
						// plus the count.
						int startOffset = readBytesInt(exifBuf, 4, 4, littleEndian) + 2;
						if (startOffset < 10 || startOffset > length) {
							Log.e("SALEMLOGTAG", "Invalid offset");
						} else {
							int currentOffset = startOffset;
							int entryCount, orientation;
							// The entry count sits just before the first entry, hence the offset
							// minus 2.
							entryCount = readBytesInt(exifBuf, currentOffset - 2, 2, littleEndian);
							// Length now counts the bytes from the first entry, and the loop stops
							// when fewer than one full 12-byte entry remains.
							length -= startOffset;
							while (entryCount-- > 0 && length >= 12) {
								int tag = readBytesInt(exifBuf, currentOffset, 2, littleEndian);
								// Tag 0x0112 is the TIFF orientation tag; its short value starts 8
								// bytes into the entry, after the tag, type and count fields.
								if (tag == 0x0112) {
									orientation = readBytesInt(exifBuf, currentOffset + 8, 2, littleEndian);
									// Only the four pure rotations are mapped; mirrored
									// orientations and unknown values give 0.
									switch (orientation) {
										case ExifInterface.ORIENTATION_NORMAL: return 0;
										case ExifInterface.ORIENTATION_ROTATE_180: return 180;
										case ExifInterface.ORIENTATION_ROTATE_90: return 90;
										case ExifInterface.ORIENTATION_ROTATE_270: return 270;
										default:
											Log.i("SALEMLOGTAG", "Unsupported orientation");
											return 0;
									}
								}
								length -= 12;
								currentOffset += 12;
							}
							Log.i("SALEMLOGTAG", "Orientation not found");
						}
					}
				}
			} else {
				Log.i("SALEMLOGTAG", "Orientation not found");
			}
		}
		return 0;
	}

	/**
	 * Packs size bytes into an int, each earlier byte in a more significant position. With reverse
	 * set, it walks from the last byte back to the first, which decodes little-endian data.
	 * Example: bytes 0x01 0x02 give 0x0102, or 0x0201 reversed. Callers pass at most 4 bytes,
	 * which fits an int.
	 */
	private static int readBytesInt(byte[] buf, int offset, int size, boolean reverse) {
		int result = 0;
		int increment = 1;
		if (reverse) {
			offset += size - 1;
			increment = -1;
		}
		for (int i = offset; size-- > 0; i += increment) {
			result = (result << 8) | (buf[i] & 0xff);
		}
		return result;
	}

	/**
	 * Rotates bitmap clockwise by degree.
	 */
	public static Bitmap rotate(Bitmap source, int degree) {
		// The result is a new bitmap; for 90 or 270 degrees its width and height are swapped
		// relative to the source.
		int w = source.getWidth();
		int h = source.getHeight();
		Matrix mtx = new Matrix();
		mtx.postRotate(degree);
		// Rotating Bitmap
		return Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
	}

	/**
	 * Loads and returns a {@link Bitmap} of a media message of type image, video or geo.
	 *
	 * @param maxDimension longest side of the result, in dp
	 * @param cachedOnly {@code true} to return loaded bitmap only from cache
	 * @throws FileNotFoundException
	 */
	public static Bitmap loadBitmap(Message message, int maxDimension, boolean cachedOnly)
			throws FileNotFoundException
	{

		// The size arrives in dp and is converted to pixels once. The cache key is only the
		// message id, so a bitmap cached at one size is returned for any later size.
		maxDimension = UiNotifier.dpToPx(maxDimension);
		Bitmap bitmap = (Bitmap) BitmapCache.getInstance().getCache().get(message.getId());

		// With cachedOnly set, a cache miss returns null instead of throwing.
		if (bitmap == null && !cachedOnly) {
			File localFile = getMediaFile(message);
			File preview = getPreviewFile(message);
			// The full file is used only when its length on disk equals the size property. A
			// missing property gives -1, which never matches, so incomplete files fall through to
			// the preview.
			if (localFile != null && localFile.exists()
					&& localFile.length() == message.getLongProperty("size", -1l)) {

				if (message.getType() == MessageType.IMAGE) {
					final BitmapFactory.Options bounds = new BitmapFactory.Options();
					// Encrypted images are decoded through the chat's read cipher. Files are
					// written with getEncryptCipher.
					bounds.inSampleSize = calcSampleSizeOfFile(localFile, maxDimension);
					if (!message.isEncrypted()) {
						bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(), bounds);
					} else {
						final InputStream fileStream;
						try {
							fileStream = new CipherInputStream(new FileInputStream(localFile
										.getAbsolutePath()), Crypto.getDecryptCipher(message.getChat()));
							bitmap = BitmapFactory.decodeStream(fileStream, null, bounds);
						} catch (FileNotFoundException e) {
							throw e;
						}
					}
				} else if (message.getType() == MessageType.VIDEO) {
					if (!message.isEncrypted()) {
						bitmap = ThumbnailUtils.createVideoThumbnail(localFile.getAbsolutePath(), Video.Thumbnails.MINI_KIND);
					} else {
						// Passing false means no decryption happens here; the thumbnail is built
						// only if a plain copy already exists.
						final File decrypted = getDecryptedFile(message, false);
						if (decrypted.exists()) {
							bitmap = ThumbnailUtils.createVideoThumbnail(decrypted.getAbsolutePath(),
									Video.Thumbnails.MINI_KIND);
						}
					}
				}
			}
			// A geo message fetches its map into the preview file on every uncached load, then
			// decodes whatever the preview file holds.
			if (message.getType() == MessageType.GEO) {
				downloadMap(message);
				if (preview.exists() && preview.length() > 0) {
					if (message.isEncrypted()) {
						final InputStream fileStream = new CipherInputStream(
								new FileInputStream(preview.getAbsoluteFile()),
								Crypto.getDecryptCipher(message.getChat())
						);
						bitmap = BitmapFactory.decodeStream(fileStream);
					} else {
						bitmap = BitmapFactory.decodeFile(preview.getAbsolutePath());
					}
				}
			} else if (bitmap == null && preview.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				int height = message.getIntProperty("height", 0);
				int width = message.getIntProperty("width", 0);
				if (height > 0 && width > 0) {
					options.inSampleSize = calcSampleSize(height, width, maxDimension);
				} else {
					options.inSampleSize = calcSampleSizeOfFile(preview, maxDimension);
				}

				if (message.isEncrypted()) {
					final InputStream fileStream = new CipherInputStream(
							new FileInputStream(preview.getAbsoluteFile()),
							Crypto.getDecryptCipher(message.getChat())
					);
					bitmap = BitmapFactory.decodeStream(fileStream, null, options);
				} else {
					bitmap = BitmapFactory.decodeFile(preview.getAbsolutePath(), options);
				}
			}

			// Subsampling only reaches a power of two, so scaleDown trims the bitmap to exactly
			// maxDimension before it is cached. A null result is reported as
			// FileNotFoundException, so missing and undecodable media look the same to callers.
			if (bitmap != null) {
				bitmap = scaleDown(bitmap, maxDimension);
				BitmapCache.getInstance().getCache().put(message.getId(), bitmap);
			} else {
				throw new FileNotFoundException();
			}
		}
		return bitmap;
	}

	public static Uri newCameraImageUri() {
		// The file name comes from the current time in Preferences.DATE_FORMAT. The parent
		// directories are created so the camera can write to this path.
		Uri uri = Uri.parse(String.format("file://%s/Camera/IMG_%s.jpg",
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
						Preferences.DATE_FORMAT.format(new Date())
		));
		new File(uri.getPath()).getParentFile().mkdirs();
		return uri;
	}

	/**
	 * Returns uri of the file belonging to the message.
	 *
	 * @param message the media message
	 */
	public static Uri getFileUri(Message message, boolean cachedOnly) {
		// The second argument is passed on as decryptIfMissing: when it is true and the message is
		// encrypted, a missing plain copy is created first.
		return Uri.parse("file://" + getDecryptedFile(message, cachedOnly).getAbsolutePath());
	}

	/**
	 * Create a file for recording voice in chat input panel.
	 *
	 * @param extension Extension of resulting file
	 * @return File descriptor for the target file
	 */
	public static File createPttFile(String extension) {
		// Voice recordings go to the app cache directory, named from the current time and the
		// given extension.
		final File dest = new File(String.format("%s/PTT_%s.%s", SalemApplication.appContext.getCacheDir(),
				Preferences.DATE_FORMAT.format(new Date()), extension));
		dest.getParentFile().mkdirs();
		return dest;
	}

	/**
	 * Returns a {@link File} associated with a media message.
	 */
	public static File getMediaFile(Message message) {
		// The result path is root/subdir/chatId/id.ext, with .enc added for encrypted messages.
		// Types without a case here keep an empty subdir, so their file sits directly under
		// root/chatId.
		String fileName = getFileName(message);
		String subdir = "";
		switch (message.getType()) {
			case IMAGE:
				subdir = "Salem Images";
				break;
			case VIDEO:
				subdir = "Salem Video";
				break;
			case AUDIO:
				subdir = "Salem Audio";
				break;
			case RECORD:
				subdir = "Salem Records";
				break;
			case FILE:
				subdir = "Salem Files";
				break;
		}
		// Shared media, which is the default, goes to the Salem folder on external storage,
		// otherwise to the app's private files directory.
		if (Preferences.getBoolean("pref_share_media", true)) {
			subdir = getExternalFile(subdir).getAbsolutePath();
		} else {
			subdir = getDataFile(subdir).getAbsolutePath();
		}

		return new File(new File(subdir, message.getChat().getId()), fileName);
	}

	/**
	 * Stores image as a cached preview file associated with the message.
	 *
	 * @return preview file
	 */
	private static File saveCachedPreview(Message message, Bitmap bitmap) {
		// Returns null on any failure; callers do not check the result.
		File preview = null;
		OutputStream fileStream;
		try {
			// The preview's longest side is 64 pixels, applied without dp conversion, and it is
			// stored as JPEG at quality 70.
			bitmap = scaleDown(bitmap, 64);
			preview = getPreviewFile(message);
			fileStream = new FileOutputStream(preview);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileStream)) {
				throw new ChatException(R.string.error_compressing_image);
			}
			fileStream.flush();
			fileStream.close();
		} catch (ChatException | IOException e) {
			e.printStackTrace();
			preview = null;
		}
		return preview;
	}

	/**
	 * Saves image media to files and creates a small cached preview.
	 *
	 * @return file descriptor for created media
	 */
	public static File importImage(Message message, Uri uri) {
		try {
			final ContentResolver resolver = SalemApplication.appContext.getContentResolver();

			InputStream source = resolver.openInputStream(uri);
			File dest = createMediaFile(message, ".jpg");
			dest.createNewFile();

			final BitmapFactory.Options opts = new BitmapFactory.Options();

			double exp = 0.;

			// With exp 0 the sample size is 2^0 = 1, so the image is decoded at full resolution.
			final int inSampleSize = (int) Math.pow(2, exp);
			Log.d("SALEMLOGTAG", "reading bitmap with sample size " + inSampleSize);
			opts.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeStream(source, null, opts);
			source.close();

			if (bitmap != null) {

				// The image is scaled to 1920 pixels on the longest side before rotation;
				// readOrientationFromUri opens the uri a second time to read the EXIF data.
				bitmap = MediaFiles.scaleDown(bitmap, 1920);

				final int rotation = readOrientationFromUri(uri);
				if (rotation > 0) {
					bitmap = MediaFiles.rotate(bitmap, rotation);
				}

				// The preview is made from the final, rotated bitmap, so it matches the stored
				// image.
				saveCachedPreview(message, bitmap);

				OutputStream dstStream = new FileOutputStream(dest);
				if (message.isEncrypted()) {
					dstStream = new CipherOutputStream(dstStream, Crypto.getEncryptCipher(message.getChat()));
				}

				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, dstStream)) {
					throw new ChatException(R.string.error_compressing_image);
				}
				dstStream.flush();
				dstStream.close();

			} else {
				throw new ChatException(R.string.error_not_an_image_file);
			}

			String relPath = FileNames.getPathFromUri(uri);
			if (relPath != null) {
				int slashPos;
				relPath = (slashPos = relPath.lastIndexOf("/")) >= 0 ? relPath.substring(slashPos + 1) : relPath;
			} else {
				relPath = dest.getName();
			}

			message.setProperty("filename", relPath);
			message.setProperty("ct", FileNames.getMimeType(relPath));
			// The size is read after writing, so it is the on-disk length that loadBitmap later
			// compares against.
			message.setProperty("size", dest.length());
			// The width and height are those of the scaled, rotated bitmap; loadBitmap uses them
			// to choose the preview's sample size.
			message.setProperty("width", bitmap.getWidth());
			message.setProperty("height", bitmap.getHeight());

			return dest;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ChatException | IOException e) {
			e.printStackTrace();
		}
		// Any failure returns null; a destination file already created is left in place.
		return null;
	}

	/**
	 * Prepares a file of permanent storage place to write media file of
	 * given {@code message} with given {@code extension}.
	 */
	public static File createMediaFile(Message message, String extension) {
		// The extension is what follows the last dot, so ".jpg" gives "jpg" and ".tar.gz" gives
		// "gz"; an argument without a dot gives "bin".
		String ext = "bin";
		if (extension.lastIndexOf(".") >= 0) {
			ext = extension.substring(extension.lastIndexOf(".") + 1, extension.length());
		}
		// This param is what getFileName reads, so it must be set before getMediaFile builds the
		// path.
		message.setParam("media_ext", ext);
		File file = getMediaFile(message);
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * Retrieves current bitmap loading task from image view.
	 */
	private static BitmapLoadTask getLoaderTask(ImageView imageView) {
		// A view that is loading carries an AsyncBitmapDrawable, and that drawable holds its task.
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncBitmapDrawable) {
				return ((AsyncBitmapDrawable) drawable).getTask();
			}
		}
		return null;
	}

	/**
	 * Copies {@code source} into {@code dest} through the cipher returned by
	 * {@link Crypto#getDecryptCipher} for the message's chat.
	 */
	private static void decryptCopy(File source, File dest, Message message) {
		// The file is copied in 2048-byte chunks until read returns 0 or less. An IOException is
		// only printed, so dest may be left partly written.
		try {
			final InputStream srcStream = new FileInputStream(source);
			final OutputStream dstStream = new CipherOutputStream(new FileOutputStream(dest), Crypto.getDecryptCipher(message.getChat()));

			int bytesNum = 0;
			byte[] data = new byte[2048];

			bytesNum = srcStream.read(data);
			while (bytesNum > 0) {
				dstStream.write(data, 0, bytesNum);
				bytesNum = srcStream.read(data);
			}
			dstStream.flush();
			dstStream.close();
			srcStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts loading of a preview for given media message and sets it to the view.
	 */
	public static void showPreview(Message message, ImageView imageView) {
		Bitmap bitmap = null;
		try {
			// The size is 288 dp, looked up in the cache only, so this call never touches the disk
			// on the calling thread.
			bitmap = loadBitmap(message, 288, true);
		} catch (FileNotFoundException e) {
		}

		// Try showing loaded bitmap
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			return;
		}

		// Otherwise, check if there is something that has not begun to load.
		if (shouldLoad(message, imageView)) {
			// A translucent grey background stays in place while loading.
			imageView.setBackgroundColor(0xaaeeeeee);
			// Wrapping the task in the drawable set on the view lets a later shouldLoad find and
			// cancel it.
			BitmapLoadTask task = new BitmapLoadTask(imageView);
			AsyncBitmapDrawable drawable = new AsyncBitmapDrawable(
					SalemApplication.appContext.getResources(),
					null,
					task
			);

			imageView.setImageDrawable(drawable);
			try {
				// If the executor rejects the task, the placeholder simply stays.
				task.execute(message);
			} catch (RejectedExecutionException ignored) {

			}
		}
	}

	/**
	 * Moves or encrypts a file from cache directory to permanent media storage.
	 */
	public static void importFile(Message message, File attachedFile) {
		// The size recorded here is the source file's length, taken before the copy.
		message.setProperty("size", attachedFile.length());
		try {
			File dest = createMediaFile(message, attachedFile.getName().substring(attachedFile.getName().lastIndexOf(".")));

			InputStream source = new FileInputStream(attachedFile.getAbsoluteFile());
			OutputStream dstStream;
			if (message.isEncrypted()) {
				dstStream = new CipherOutputStream(new FileOutputStream(dest.getAbsoluteFile()), Crypto.getEncryptCipher(message.getChat()));
			} else {
				dstStream = new FileOutputStream(dest);
			}

			int bytesNum = 0;
			byte[] data = new byte[2048];

			bytesNum = source.read(data);
			while (bytesNum > 0) {
				dstStream.write(data, 0, bytesNum);
				bytesNum = source.read(data);
			}
			dstStream.flush();
			dstStream.close();
			source.close();
			// The source file is removed only after a copy that threw no exception.
			attachedFile.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		message.setProperty("filename", attachedFile.getName());
		// The duration is read from the stored file through getDuration, and a duration of 0 is
		// not stored.
		long duration = getDuration(message);
		if (duration > 0) message.setProperty("duration", duration);
		message.setProperty("ct", FileNames.getMimeType(attachedFile.getName()));

		if (message.isEncrypted()) {
			attachedFile.delete();
		}
	}

	/**
	 * Reads until count bytes are in or the stream ends. The result is true only if all count bytes
	 * were read.
	 */
	private static boolean readFully(InputStream is, byte[] bytes, int count) {
		try {
			int read = 0, n;
			while (read < count && (n = is.read(bytes, read, count - read)) > 0) read += n;
			return read == count;
		} catch (IOException ex) {
			return false;
		}
	}

	private static long readDuration(Uri uri) {
		long duration = 0;
		final MediaPlayer mediaPlayer = MediaPlayer.create(SalemApplication.appContext, uri);
		if (mediaPlayer != null) {
			// The player reports milliseconds, rounded here to whole seconds; for example, 2500 ms
			// becomes 3. A player that cannot be created yields 0.
			duration = Math.round(mediaPlayer.getDuration() / 1000.);
			// The player is released immediately because it is used only to read the duration.
			mediaPlayer.release();
		}
		return duration;
	}

	/**
	 * Scale down the bitmap so that its longest side is at most {@code longestSide}.
	 */
	public static Bitmap scaleDown(Bitmap bitmap, int longestSide) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Keeps the aspect ratio. Example: 4000x3000 with 1920 gives newW 1920 and newH 3000 /
		// (4000 / 1920) = 1440. A square image takes the else branch, and an image already within
		// the limit is returned unchanged.
		if (Math.max(width, height) > longestSide) {
			int newW, newH;
			if (width > height) {
				newW = longestSide;
				newH = (int) (height / ((double) width / longestSide));
			} else {
				newH = longestSide;
				newW = (int) (width / ((double) height / longestSide));
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
		}
		return bitmap;
	}

	private static File getExternalDir() {
		return new File(Environment.getExternalStorageDirectory(), "Salem");
	}

	private static File getExternalFile(String subpath) {
		return new File(getExternalDir(), subpath);
	}

	public static File getPreviewFile(Message message) {
		// The preview file lives in the cache directory, named from the message id.
		// saveCachedPreview, downloadMap, loadBitmap and getPreviewOptions all share it.
		return new File(SalemApplication.appContext.getCacheDir(), message.getId() + ".preview");
	}

	public static File saveVideoFromUri(Message message, Uri uri) {
		try {
			final ContentResolver resolver = SalemApplication.appContext.getContentResolver();
			// The MIME type the resolver reports decides both the stored extension and the ct
			// property.
			final String ct = resolver.getType(uri);

			File dest = createMediaFile(message, "." + FileNames.getExtensionFromMime(ct));
			dest.createNewFile();

			String path = FileNames.getPathFromUri(uri);
			// The thumbnail is built from a filesystem path; when it exists, its size becomes the
			// message's width and height and the cached preview.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, Video.Thumbnails.MINI_KIND);
			if (bitmap != null) {
				message.setProperty("width", bitmap.getWidth());
				message.setProperty("height", bitmap.getHeight());
				saveCachedPreview(message, bitmap);
			}

			InputStream srcStream = resolver.openInputStream(uri);
			OutputStream dstStream = new FileOutputStream(dest);
			if (message.isEncrypted()) {
				dstStream = new CipherOutputStream(dstStream, Crypto.getEncryptCipher(message.getChat()));
			}

			int bytesNum = 0;
			byte[] data = new byte[2048];

			bytesNum = srcStream.read(data);
			while (bytesNum > 0) {
				dstStream.write(data, 0, bytesNum);
				bytesNum = srcStream.read(data);
			}
			dstStream.flush();
			dstStream.close();
			srcStream.close();

			if (path != null) {
				int slashPos;
				path = (slashPos = path.lastIndexOf("/")) >= 0 ? path.substring(slashPos + 1) : path;
				message.setProperty("filename", path);
			} else {
				message.setProperty("filename", dest.getName());
			}
			message.setProperty("ct", ct);
			long duration = getDuration(message);
			if (duration > 0) message.setProperty("duration", duration);
			message.setProperty("size", dest.length());

			return dest;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the media file of the message; for an encrypted message, the plain copy
	 * next to it, which is created first if missing and {@code decryptIfMissing} is set.
	 */
	private static File getDecryptedFile(Message message, boolean decryptIfMissing) {
		// For an encrypted message the four-character .enc suffix is dropped, so "42.mp4.enc"
		// gives "42.mp4". For a plain message the media file itself is returned.
		File file = getMediaFile(message);
		if (message.isEncrypted() && file.getName().endsWith(".enc")) {
			file = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4));
			if (!file.exists() && decryptIfMissing) {
				decryptCopy(getMediaFile(message), file, message);
			}
		}
		return file;
	}

	/**
	 * Checks whether loading into the view has to be started, cancelling a running
	 * task that loads another message.
	 */
	public static boolean shouldLoad(Message message, ImageView imageView) {
		boolean load = true;
		BitmapLoadTask task = getLoaderTask(imageView);
		if (task != null) {
			Message loading = task.loadedMessage;
			// Messages are compared by reference, so an equal but different Message object cancels
			// the running task and starts a new load.
			if (loading != null && message == loading) {
				load = false;
			} else {
				task.cancel(true);
			}
		}
		return load;
	}

	private static File getDataDir() {
		return new File(SalemApplication.appContext.getFilesDir(), "Data");
	}

	private static File getDataFile(String subpath) {
		return new File(getDataDir(), subpath);
	}

	public static Uri getCachedUri(Message message) {
		// Unlike getFileUri with false, this decrypts the file into its plain copy when that copy
		// is missing.
		File localFile = getLocalFile(message);
		return Uri.parse("file://" + localFile.getAbsolutePath());
	}

	public static void saveFromUri(Message message, Uri uri) {
		try {
			final ContentResolver resolver = SalemApplication.appContext.getContentResolver();
			final String ct = resolver.getType(uri);
			// Works like saveVideoFromUri but builds no thumbnail and records no width or height.
			File dest = createMediaFile(message, "." + FileNames.getExtensionFromMime(ct));
			dest.createNewFile();
			InputStream srcStream = resolver.openInputStream(uri);
			OutputStream dstStream = new FileOutputStream(dest);
			if (message.isEncrypted()) {
				dstStream = new CipherOutputStream(dstStream, Crypto.getEncryptCipher(message.getChat()));
			}
			int bytesNum = 0;
			byte[] data = new byte[2048];
			bytesNum = srcStream.read(data);
			while (bytesNum > 0) {
				dstStream.write(data, 0, bytesNum);
				bytesNum = srcStream.read(data);
			}
			dstStream.flush();
			dstStream.close();
			srcStream.close();
			String relPath = FileNames.getPathFromUri(uri);
			if (relPath != null) {
				int slashPos;
				relPath = (slashPos = relPath.lastIndexOf("/")) >= 0 ? relPath.substring(slashPos + 1) : relPath;
				message.setProperty("filename", relPath);
			} else {
				message.setProperty("filename", dest.getName());
			}
			message.setProperty("ct", ct);
			long duration = getDuration(message);
			if (duration > 0) message.setProperty("duration", duration);
			message.setProperty("size", dest.length());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static long getDuration(Message message) {
		// Only playable messages are measured; reading the duration opens the file through
		// MediaPlayer.
		if (message.isPlayable()) {
			return readDuration(getFileUri(message, false));
		}
		return 0;
	}

	public static void copyFromUri(Message message, Uri uri) {
		try {
			final ContentResolver resolver = SalemApplication.appContext.getContentResolver();
			final String ct = resolver.getType(uri);
			// Copies the uri content as is, with no cipher and no duration, whatever the message's
			// encryption setting.
			File dest = createMediaFile(message, "." + FileNames.getExtensionFromMime(ct));
			dest.createNewFile();
			InputStream srcStream = resolver.openInputStream(uri);
			OutputStream dstStream = new FileOutputStream(dest);
			int bytesNum = 0;
			byte[] data = new byte[2048];
			bytesNum = srcStream.read(data);
			while (bytesNum > 0) {
				dstStream.write(data, 0, bytesNum);
				bytesNum = srcStream.read(data);
			}
			dstStream.flush();
			dstStream.close();
			srcStream.close();
			String relPath = FileNames.getPathFromUri(uri);
			if (relPath != null) {
				int slashPos;
				relPath = (slashPos = relPath.lastIndexOf("/")) >= 0 ? relPath.substring(slashPos + 1) : relPath;
				message.setProperty("filename", relPath);
			} else {
				message.setProperty("filename", dest.getName());
			}
			message.setProperty("ct", ct);
			message.setProperty("size", dest.length());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static BitmapFactory.Options getPreviewOptions(Message message) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the preview's dimensions are decoded into outWidth and outHeight; a missing preview
		// gives null.
		options.inJustDecodeBounds = true;

		File preview = getPreviewFile(message);
		if (preview.exists()) {
			BitmapFactory.decodeFile(preview.getAbsolutePath(), options);
		} else {
			options = null;
		}
		return options;
	}

	private static String getFileName(Message message) {
		// Example: id 42 with media_ext "jpg" gives "42.jpg", or "42.jpg.enc" when encrypted.
		String extension = message.getStringParam("media_ext", "bin");
		if (message.isEncrypted()) {
			extension += ".enc";
		}
		return message.getId() + "." + extension;
	}

	private static File getLocalFile(Message message) {
		return getDecryptedFile(message, true);
	}

	private static File downloadMap(Message message) {
		final File target;
		// The zoom property is parsed as a float and rounded, then capped at 18; for example,
		// "12.6" gives 13 and "20" gives 18. A value that is not a number throws
		// NumberFormatException.
		float zoomF = Float.valueOf(message.getStringProperty("zoom", "10"));
		int zoom = Math.round(zoomF);
		zoom = zoom > 18 ? 18 : zoom;
		// Builds the static map request with longitude first, then latitude, at 600x450; the empty
		// path segment adds a trailing slash.
		final Uri mapUri = new Uri.Builder()
				.scheme("https")
				.authority("static-maps.yandex.ru")
				.appendPath("1.x")
				.appendPath("")
				.appendQueryParameter("l", "map")
				.appendQueryParameter("size", "600,450")
				.appendQueryParameter("ll", message.getStringProperty("longitude", "0.0")
						+ "," + message.getStringProperty("latitude", "0.0"))
				.appendQueryParameter("z", String.valueOf(zoom))
				.build();
		target = MediaFiles.getPreviewFile(message);
		// On a failed download the partial preview is deleted, so loadBitmap's check that the
		// preview exists fails and it throws FileNotFoundException.
		if (!MapDownloader.download(target, mapUri, message)) {
			target.delete();
			return null;
		}
		return target;
	}
}
