public final class Mover
 {
          /**
           * All position and active state lives in the ring buffer point; this class only forwards
           * to it.
           */
          RingBuffer point = new RingBuffer(this, 20);
          byte[] data;

 public Mover (int capacity)
  { this.setPosition(0,0); }

 public final void setPosition(int a,int b)
  { point.x = a; point.y = b; }

 public final boolean isActive()
  { return point.isActive(); }

 public final void setActive(boolean b)
  { point.setActive(b); }

 /**
  * The buffer is both copied into point and kept as data.
  */
 public final void setData(byte[] buffer)
  { point.fill(buffer); data = buffer; }

 public final void translate(int a,int b)
  { point.x += a; point.y += b; }

 public final int getX() { return point.x; }
 public final int getY() { return point.y; }
 }
