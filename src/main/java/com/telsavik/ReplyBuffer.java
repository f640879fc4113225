package com.telsavik;

import java.io.ByteArrayOutputStream;

/**
 * Byte buffer whose stored data can be drained from the front.
 */
class ReplyBuffer extends ByteArrayOutputStream
{

	public ReplyBuffer(int size)
	{
		super(size);
	}

	/**
	 * Moves up to buffer.length bytes from the front of the stored data into
	 * the supplied array and returns how many bytes were moved.
	 */
	int drainTo(byte[] buffer)
	{
		int read;
		if (this.count > buffer.length)
		{
			read = buffer.length;
			System.arraycopy(this.buf, 0, buffer, 0, buffer.length);

			// Shifts the remaining bytes to the front, e.g. count 10 with a 4-byte array returns 4
			// and leaves 6.
			System.arraycopy(this.buf, read, this.buf, 0, this.count - read);
			this.count -= read;

		} else
		{
			read = this.count;
			System.arraycopy(this.buf, 0, buffer, 0, this.count);
			this.count = 0;
		}

		return read;
	}
}
