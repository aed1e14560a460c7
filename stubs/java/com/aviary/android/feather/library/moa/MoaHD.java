/*
 * Stand-in for the photo-editor SDK's hi-res engine. It loads the source through BitmapFactory,
 * takes the recorded actions (the editor stand-in records none that change pixels) and saves a JPEG.
 */
package com.aviary.android.feather.library.moa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MoaHD {
	public enum Error {
		NoError, UnknownError, FileNotFoundError, DecodeError
	}

	private Bitmap bitmap;

	public Error load(String path) {
		if (!new File(path).isFile()) {
			return Error.FileNotFoundError;
		}
		return loaded(BitmapFactory.decodeFile(path));
	}

	public Error load(InputStream stream) {
		return loaded(BitmapFactory.decodeStream(stream));
	}

	public Error load(FileDescriptor fd) {
		return loaded(BitmapFactory.decodeFileDescriptor(fd));
	}

	private Error loaded(Bitmap decoded) {
		bitmap = decoded;
		return decoded == null ? Error.DecodeError : Error.NoError;
	}

	/** Applies one recorded action; the editor stand-in records only empty ones. */
	public Error applyActions(String actions) {
		return bitmap == null ? Error.UnknownError : Error.NoError;
	}

	public Error save(String path) {
		if (bitmap == null) {
			return Error.UnknownError;
		}
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} finally {
				out.close();
			}
			return Error.NoError;
		} catch (IOException e) {
			return Error.FileNotFoundError;
		}
	}

	public Error unload() {
		if (bitmap == null) {
			return Error.UnknownError;
		}
		bitmap = null;
		return Error.NoError;
	}

	public void dispose() {
		bitmap = null;
	}
}
