/*
 * Adapts a coroutine ByteReadChannel to blocking java.io reads: each read serves bytes already in
 * the channel's read buffer, and only when that buffer is empty does it block the calling thread
 * in runBlockingK under the stored context. The constructor's job becomes that context, or
 * EmptyCoroutineContext when it is null. close cancels the channel instead of only releasing the
 * stream.
 */
package io.ktor.utils.io.jvm.javaio;

import io.ktor.client.engine.okhttp.OkHttpEngine$1;
import io.ktor.utils.io.ByteReadChannel;
import io.ktor.utils.io.CloseTokenKt;

import java.io.EOFException;
import java.io.InputStream;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.io.Buffer;

/**
 * An implementation of InputStream that reads from the ByteReadChannel, blocking
 * while the channel's buffer is empty. Closing the stream cancels the channel.
 */
public final class ByteChannelInputStream extends InputStream {
    public final ByteReadChannel channel;
    public final CoroutineContext coroutineContext;

    public ByteChannelInputStream(ByteReadChannel channel, Job job) {
        this.channel = channel;
        this.coroutineContext = job == null ? EmptyCoroutineContext.INSTANCE : job;
    }

    @Override
    public final void close() {
        CloseTokenKt.cancel(this.channel);
    }

    @Override
    public final int read() throws EOFException {
        if (this.channel.isClosedForRead()) {
            return -1;
        }
        if (this.channel.getReadBuffer().exhausted()) {
            OkHttpEngine$1 awaitContent = new OkHttpEngine$1(this, null, 2);
            JobKt.runBlockingK(this.coroutineContext, awaitContent);
        }
        // Re-checked because the channel may close while the thread was blocked.
        if (this.channel.isClosedForRead()) {
            return -1;
        }
        // Masking maps the byte to 0..255, so a 0xFF byte isn't taken for end of stream (-1).
        return this.channel.getReadBuffer().readByte() & 0xFF;
    }

    @Override
    public final int read(byte[] array, int off, int len) {
        if (this.channel.isClosedForRead()) {
            return -1;
        }
        if (this.channel.getReadBuffer().exhausted()) {
            OkHttpEngine$1 awaitContent = new OkHttpEngine$1(this, null, 2);
            JobKt.runBlockingK(this.coroutineContext, awaitContent);
        }
        Buffer readBuffer = this.channel.getReadBuffer();
        // Capped to what is buffered: with 100 bytes buffered, off=10 and len=4096 it fills
        // array[10..110), since the third argument is an end index.
        int count = Math.min((int) readBuffer.sizeMut, len);
        int read = this.channel.getReadBuffer().readAtMostTo(array, off, count + off);
        if (read >= 0) {
            return read;
        }
        // A negative count means nothing was read; it becomes -1 only when the channel is closed,
        // and 0 otherwise.
        return this.channel.isClosedForRead() ? -1 : 0;
    }
}
