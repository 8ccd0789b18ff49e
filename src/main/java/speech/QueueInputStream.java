package speech;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;

/**
 * Reads the PCM chunks a caller puts in a queue as one stream. A read waits for the next chunk;
 * chunks may be of any size. An empty array ends the input: from then on
 * every read returns -1.
 */
public class QueueInputStream extends InputStream {

    private final BlockingQueue<byte[]> queue;
    private byte[] chunk = new byte[0];
    private int position = 0;
    private boolean ended = false;

    public QueueInputStream(BlockingQueue<byte[]> queue) {
        this.queue = queue;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask gives 0 to 255, so a byte 0xFF is not mistaken for -1, the end of the stream.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length read returns 0 without waiting, even after the end.
        if (length == 0) {
            return 0;
        }
        // Zero-length chunks other than the end marker can't occur here, since any empty chunk
        // sets ended.
        while (position == chunk.length) {
            if (ended) {
                return -1;
            }
            try {
                chunk = queue.take();
            } catch (InterruptedException e) {
                // The chunk and position are left as they were, so the next read resumes from
                // there.
                throw new InterruptedIOException("Interrupted while waiting for audio");
            }
            position = 0;
            ended = chunk.length == 0;
        }
        // A read never spans two chunks; it returns at most the rest of the current one.
        int count = Math.min(length, chunk.length - position);
        System.arraycopy(chunk, position, buffer, offset, count);
        position += count;
        return count;
    }
}
