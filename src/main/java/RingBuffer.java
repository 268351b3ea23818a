/**
 * Holds a byte sequence of frame values that is read in a cycle. fill copies data into the buffer,
 * sets length to data.length and rewinds to 0, so data must be no longer than the size given at
 * construction. advance wraps readPos to 0 at length, and getFrame returns the byte at readPos.
 */
final class RingBuffer {
    private byte[] buffer;
    private int readPos;
    private int length;
    private boolean active;
    public int x;
    public int y;

    public RingBuffer(Mover mover, int size) {
        this.length = size;
        this.buffer = new byte[size];
    }

    public final void setActive(boolean value) {
        this.active = value;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void fill(byte[] data) {
        this.length = data.length;

        for(int i = 0; i < this.length; ++i) {
            this.buffer[i] = data[i];
        }

        this.readPos = 0;
    }

    public final void advance() {
        ++this.readPos;
        if (this.readPos >= this.length) {
            this.readPos = 0;
        }

    }

    public final int getFrame() {
        return this.buffer[this.readPos];
    }
}
